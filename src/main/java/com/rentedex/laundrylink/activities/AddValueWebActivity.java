/*
 * Creates a revalue session for the amount in the "Amount" intent extra on a background thread,
 * then loads the payment page in a WebView using the session id and hash from the returned
 * checker. Three main-looper handlers drive the flow. The timeout runnable rechecks every 0.2 s
 * whether the page has loaded, the poll runnable then keeps running a readiness script, and the
 * redirect runnable returns to MainActivity after a result is shown. The page reports its outcome
 * through the "esd" JavaScript bridge into showResult, which stops polling, shows a message and
 * schedules the redirect. The sessionState field tracks progress and decides how a back press is
 * handled.
 */
package com.rentedex.laundrylink.activities;

import app.util.BooleanHolder;
import app.util.CommonUtils;
import app.util.ObjectHolder;
import app.util.WebErrorUtils;

import app.laundry.GlideHelper;
import helpers.SilentWebViewClient;
import app.laundry.SilentChromeClient;
import app.laundry.ThreadUtils;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentedex.laundrylink.LaundryApiClient;
import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.ActivationCodeChecker;
import com.rentedex.laundrylink.defs.RateCounters103;
import com.rentedex.laundrylink.usersession.UserSession;

import java.util.concurrent.CountDownLatch;

/**
 * Manages the display of the Web Page which allows the User to add value
 *
 */
public class AddValueWebActivity extends BaseActivity
{
	/**
	 * Steps of the flow in the order they are normally reached; the back handler and its wait
	 * thread branch on the current value, and only WebPageLoadingTimeOut or Finished end that
	 * wait.
	 */
	private enum RevalueState
	{
		CreatingRevalueSession, LoadingWebPage, WebPageLoaded, WebPageLoadingTimeOut, Finished
	}

	/**
	 * Time (in milliseconds) when the page started loading. Used to determine if the Server did not respond.
	 */
	private long loadStartMillis = 0;

	/**
	 * Was Back Pressed. Used to prevent multiple event handling when the user presses the button multiple times.
	 */
	private boolean backPressed = false;

	/**
	 * Installed through setBackInterceptor in onCreate and removed in onDestroy; both of its
	 * return paths give false, so its cases act only through their side effects.
	 */
	private BackInterceptor backPressListener;

	/**
	 * Our current positions within the Revalue Session.
	 */
	private RevalueState sessionState = RevalueState.CreatingRevalueSession;

	/**
	 * Handles re-direction after succeeded or failed processing.
	 */
	private final Handler redirectHandler = new Handler(Looper.getMainLooper());

	/**
	 * Scheduled by showMessage after the poll interval; it resets machine state, calls
	 * finishAllActivities and starts MainActivity in a new, cleared task, so the payment flow does
	 * not stay on the back stack.
	 */
	private Runnable redirectRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			final SharedApplication app = SharedApplication.getInstance();
			final Context context = app.getApplicationContext();
			final Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			MachineHelper.reset(true);
			app.finishAllActivities();

			startActivity(intent);
			finish();
		}
	};

	/**
	 * Handles timeout events for Web Page loading.
	 */
	private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

	/**
	 * Reposted every 0.2 s by checkPageLoaded and loadPaymentPage until the page is found loaded,
	 * an error page is seen or 15 seconds pass.
	 */
	private Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			checkPageLoaded();
		}
	};

	/**
	 * Used to Poll the Web Page after it finishes loading.
	 */
	private final Handler pollHandler = new Handler(Looper.getMainLooper());

	/**
	 * Reposted from the callback of each readiness script, so runs are spaced 0.2 s after the
	 * previous script completes rather than on a fixed clock.
	 */
	private Runnable pollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			pollPageReady();
		}
	};

	/**
	 * Flag that is cleared once a result is shown, at which point polling stops.
	 */
	private boolean polling = true;

	/**
	 * Kept so onStop can interrupt the session-creation thread.
	 */
	private Thread sessionThread = null;

	/**
	 * Polls the Web Page's readiness state.
	 */
	private void pollPageReady()
	{
		// Once showResult has cleared polling, any pending poll is dropped and the chain ends
		// here.
		if (!this.polling)
		{
			this.pollHandler.removeCallbacks(this.pollRunnable);
			return;
		}

		// Returning without reposting also ends the chain, so a destroyed activity's WebView is
		// not scripted again.
		if (this.isDestroyed())
		{
			return;
		}

		final WebView brwPayment = findViewById(R.id.brwPayment);

		// The script is read from the raw resource on every poll; the callback does not read the
		// returned value, and its completion only schedules the next poll.
		final String script = CommonUtils.readRawResource(this, R.raw.pollpageforready);

		brwPayment.evaluateJavascript(script, new ValueCallback<String>()
		{
			@Override
			public void onReceiveValue(String value) {

				// continue polling until polling has been cancelled
				// (either explicitly by the user or by processing)
				pollHandler.postDelayed(pollRunnable, (long) CommonUtils.toMillis(0.2));
			}
		});
	}

	/**
	 * Shows the Final Result of a Revalue Operation.
	 *
	 * @param state
	 *            - the result, such as the one returned through the JavaScript Interface.
	 */
	private void showResult(String state)
	{
		final WebView brwPayment = findViewById(R.id.brwPayment);
		final TextView lblMessage = findViewById(R.id.lblMessage);
		final ImageView imgCheckMark = findViewById(R.id.imgCheckMark);
		final SharedApplication app = SharedApplication.getInstance();

		if (this.polling)
		{
			this.polling = false;
		}

		// Clearing the flag stops a poll already in flight from reposting, and removeCallbacks
		// drops one that is already queued.
		this.pollHandler.removeCallbacks(this.pollRunnable);

		lblMessage.setVisibility(View.VISIBLE);
		brwPayment.setVisibility(View.INVISIBLE);

		brwPayment.removeJavascriptInterface("esd");

		// States are matched case-insensitively; an empty or unrecognised string, including the
		// empty string JsBridge substitutes for a null message, falls through to the unknown
		// message.
		if (state.compareToIgnoreCase("Success") == 0)
		{
			imgCheckMark.setVisibility(View.VISIBLE);
			showMessage(R.string.finished_success);

			final UserSession session = app.getUserSession();
			final RateCounters103 counters = session.getRateCounters();

			// TotalAddFunds is capped at 1 here: a count of 0 becomes 1, and a count of 1 or more
			// is left unchanged, so it records only whether any add-value succeeded.
			if (counters.TotalAddFunds < 1)
			{
				counters.TotalAddFunds = counters.TotalAddFunds + 1;
			}

			session.saveRateCounters(counters);

		}
		else if (state.compareToIgnoreCase("Declined") == 0)
		{
			showMessage(R.string.finished_rejected);
		}
		else if (state.compareToIgnoreCase("Cancelled") == 0)
		{
			showMessage(R.string.finished_cancelled);
		}
		else if (state.compareToIgnoreCase("Unauthorized") == 0)
		{
			showMessage(R.string.finished_unauthorized);
		}
		else if (state.compareToIgnoreCase("ServerUnavailable") == 0)
		{
			showMessage(R.string.finished_unavailable);
		}
		else if (state.compareToIgnoreCase("MaxBalanceReached") == 0)
		{
			showMessage(R.string.finished_maxbalance);
		}
		else if (state.compareToIgnoreCase("RollbackDeclined") == 0)
		{
			showMessage(R.string.finished_rollbackdeclined);
		}
		else
		{
			showMessage(R.string.finished_unknown);
		}

		// Finished lets the back-press wait thread leave its loop.
		this.sessionState = RevalueState.Finished;
	}

	/**
	 * Checks to see if the Web Page has loaded, and if it has, shows it and starts polling.
	 * Gives up after 15 seconds.
	 */
	private void checkPageLoaded()
	{
		final WebView brwPayment = findViewById(R.id.brwPayment);
		final String script = CommonUtils.readRawResource(this, R.raw.ispageloaded);

		// loadStartMillis is set in loadPaymentPage; for example, 16000 ms elapsed converts to 16
		// seconds, which exceeds 15, so the server is reported unavailable instead of evaluating
		// the script.
		if (CommonUtils.toSeconds(System.currentTimeMillis() - this.loadStartMillis) > 15)
		{
			// Set before the UI work is posted so a back-press wait thread sees a terminal state
			// and exits.
			this.sessionState = RevalueState.WebPageLoadingTimeOut;

			ThreadUtils.runOnActivity(this, new Runnable()
			{
				@Override
				public void run()
				{
					if (!isDestroyed())
					{
						final WebView brwPayment = findViewById(R.id.brwPayment);
						final ProgressBar prgCardReset = findViewById(R.id.prgCardReset);

						brwPayment.stopLoading();

						prgCardReset.setVisibility(View.INVISIBLE);
					}

					timeoutHandler.removeCallbacks(timeoutRunnable);

					showResult("ServerUnavailable");
				}
			});

			return;
		}

		// The result arrives asynchronously, so the next check is scheduled below whatever this
		// evaluation returns; the pending check is removed only once the page is classified.
		brwPayment.evaluateJavascript(script, new ValueCallback<String>()
		{
			@Override
			public void onReceiveValue(String value) {

				final WebView brwPayment = findViewById(R.id.brwPayment);
				final TextView lblMessage = findViewById(R.id.lblMessage);
				final ProgressBar prgCardReset = findViewById(R.id.prgCardReset);

				// An empty result counts as neither loaded nor failed, so the 0.2 s rechecks
				// continue until the 15 s limit.
				if (!TextUtils.isEmpty(value))
				{

					// A value classed as neither a normal nor an error page also leaves rechecking
					// in place.
					if (WebErrorUtils.isNotErrorPage(value))
					{
						lblMessage.setVisibility(View.INVISIBLE);
						brwPayment.setVisibility(View.VISIBLE);

						prgCardReset.setVisibility(View.INVISIBLE);

						// The bridge is added only once a real page has loaded, so the page can
						// call executeNotification with its outcome.
						brwPayment.addJavascriptInterface(new JsBridge(), "esd");

						// This callback runs after the check posted at the end of this method, so
						// that queued check is the one removed here, handing the flow from the
						// load-check chain to the poll chain.
						timeoutHandler.removeCallbacks(timeoutRunnable);

						pollHandler.postDelayed(pollRunnable, (long) CommonUtils.toMillis(0.2));

						sessionState = RevalueState.WebPageLoaded;
					}
					else if (WebErrorUtils.isErrorPage(value))
					{
						brwPayment.stopLoading();

						prgCardReset.setVisibility(View.INVISIBLE);

						timeoutHandler.removeCallbacks(timeoutRunnable);

						showResult("ServerUnavailable");
					}
				}
			}
		});

		this.timeoutHandler.postDelayed(this.timeoutRunnable, (long) CommonUtils.toMillis(0.2));
	}

	/**
	 * Loads the Revalue Payment Page.
	 *
	 * @param checker
	 *            - the created Revalue Session.
	 */
	private void loadPaymentPage(ActivationCodeChecker checker)
	{
		final WebView brwPayment = findViewById(R.id.brwPayment);

		this.sessionState = RevalueState.LoadingWebPage;

		// JavaScript must be enabled for the readiness scripts and the bridge to run.
		brwPayment.getSettings().setJavaScriptEnabled(true);
		brwPayment.setWebChromeClient(new SilentChromeClient());
		brwPayment.setWebViewClient(new SilentWebViewClient());

		final String laundryId = checker.getLaundryId();
		final String activationCode = checker.getActivationCode();

		// Starting the clock before loadUrl makes the 15 s limit in checkPageLoaded cover the
		// whole load.
		this.loadStartMillis = System.currentTimeMillis();

		// The payment page is served next to the backend methods, under LaundryApiClient's base URL.
		final String apiBaseUrl = System.getProperty(LaundryApiClient.BASE_URL_PROPERTY, "").isEmpty() ? getString(R.string.api_base_url) : System.getProperty(LaundryApiClient.BASE_URL_PROPERTY);

		// The laundry id is sent as revalue_session_id and the activation code as hash.
		brwPayment.loadUrl(apiBaseUrl + "/MobilePay.aspx?revalue_session_id=" + laundryId + "&hash=" + activationCode);

		// Starts the load-check chain; the first check runs 0.2 s after the load begins.
		this.timeoutHandler.postDelayed(this.timeoutRunnable, (long) CommonUtils.toMillis(0.2));
	}

	/**
	 * Displays a message when processing a revalue operation.
	 *
	 * @param messageId
	 *            - Resource Id of the Message to show on the screen.
	 */
	private void showMessage(int messageId)
	{
		final TextView lblMessage = findViewById(R.id.lblMessage);

		lblMessage.setText(messageId);

		// Each shown message schedules the redirect after MachineHelper's poll interval, so every
		// result, success or failure, ends by leaving this screen.
		this.redirectHandler.postDelayed(this.redirectRunnable, (long) CommonUtils.toMillis(MachineHelper.getPollIntervalSeconds()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		final SharedApplication app = SharedApplication.getInstance();
		// A missing Amount extra yields 0.00, which is still passed to createRevalueSession.
		final double amount = this.getIntent().getDoubleExtra("Amount", 0.00);

		super.onCreate(savedInstanceState);

		try
		{
			setContentView(R.layout.activity_addvalueweb);
		}
		catch (InflateException ex)
		{
			ex.printStackTrace();

			FirebaseCrashlytics.getInstance().recordException(ex);

			// Without its layout the activity cannot run, so it records the error and closes
			// before any session is created.
			finish();

			return;
		}

		// set the background
		GlideHelper.with(this).load(R.drawable.back_opt).into(new CustomTarget()
		{
			@Override
			public void onResourceReady(Object resource, Transition transition)
			{
				applyBackground((Drawable) resource, transition);
			}

			@Override
			public void onLoadCleared(Drawable placeholder)
			{
			}

			// Sets the loaded drawable as the layout background; the transition argument is not
			// used.
			public void applyBackground(Drawable image, Transition transition)
			{
				findViewById(R.id.addValueLayout).setBackground(image);
			}
		});

		final ProgressBar prgCardReset = findViewById(R.id.prgCardReset);

		final Thread sessionThread = new Thread("Create Revalue Session Thread")
		{
			@Override
			public void run()
			{
				// The holder starts with null and receives the checker from createRevalueSession.
				final ObjectHolder<ActivationCodeChecker> holder = new ObjectHolder<>(null);
				final boolean created = app.getUserSession().createRevalueSession(amount, holder);

				ThreadUtils.runOnActivity(AddValueWebActivity.this, new Runnable()
				{
					@Override
					public void run()
					{
						// The activity may be gone by the time the session call returns, so no
						// views are touched then.
						if (isDestroyed())
						{
							return;
						}

						// created is tested first so the holder's value is dereferenced only when
						// creation reported success.
						if (created && holder.getValue().isCodeValid())
						{
							loadPaymentPage(holder.getValue());
						}
						else
						{
							prgCardReset.setVisibility(View.INVISIBLE);

							showMessage(R.string.finished_session_null);

							// Marks the flow Finished so a back-press wait thread can exit;
							// showMessage has already scheduled the redirect.
							sessionState = RevalueState.Finished;
						}
					}
				});

			}
		};

		sessionThread.start();

		this.sessionThread = sessionThread;

		this.backPressListener = new BackInterceptor()
		{
			@Override
			public boolean shouldIntercept()
			{
				// user hit back already once, ignore the event
				if (backPressed)
				{
					// Only the first back press runs the logic below; later presses return false
					// at once.
					return false;
				}

				backPressed = true;  // indicate we've hit back button

				// handle various cases
				switch (sessionState)
				{
					// While the session or page is still loading there is nothing to cancel yet,
					// so a thread waits for the flow to reach a state it can act on.
					case CreatingRevalueSession:
					case LoadingWebPage:
					{
						// Every 0.2 s the wait thread checks sessionState on the activity: during
						// loading it shows the please-wait text, once the page is loaded it shows
						// a Cancelled result, and on time-out or Finished it stops.
						final Thread thread = new Thread("Wait for Web Page to Finish Loading Thread")
						{
							@Override
							public void run()
							{
								final BooleanHolder finished = new BooleanHolder(false);

								while (!finished.getValue())
								{
									// A fresh latch each round makes the thread wait until the
									// posted check has run before sleeping again, so rounds never
									// overlap.
									final CountDownLatch latch = new CountDownLatch(1); // create a new latch

									try
									{
										Thread.sleep((long) CommonUtils.toMillis(0.2));

										ThreadUtils.runOnActivity(AddValueWebActivity.this, new Runnable()
										{
											@Override
											public void run()
											{
												switch (sessionState)
												{
													case CreatingRevalueSession:
													case LoadingWebPage:
													{
														if (!isDestroyed())
														{
															final TextView lblMessage = findViewById(R.id.lblMessage);

															lblMessage.setText(R.string.finished_please_wait);
														}

														break;
													}
													case WebPageLoaded:
													{
														// showResult sets Finished, so the following round
														// ends the loop.
														showResult("Cancelled");

														break;
													}
													case WebPageLoadingTimeOut:
													case Finished:
													{
														finished.setValue(true);
														break;
													}
													default:
													{
													}
												}

												// release our latch
												latch.countDown();
											}
										});
										try
										{
											latch.await();
										}
										catch (InterruptedException ex)
										{
											ex.printStackTrace();
										}
									}
									catch (InterruptedException ex)
									{
										// An interrupt during the sleep ends the loop; an
										// interrupt while awaiting the latch is only printed and
										// the loop goes on.
										finished.setValue(true);

										ex.printStackTrace();
									}
									catch (Exception ex)
									{
										// Other exceptions are recorded and the loop continues
										// with the next round.
										ex.printStackTrace();

										FirebaseCrashlytics.getInstance().recordException(ex);
									}
								}

							}
						};

						thread.start();

						break;
					}
					// With the page shown, a back press cancels at once by showing the Cancelled
					// result, which also schedules the redirect.
					case WebPageLoaded:
					{
						showResult("Cancelled");

						break;
					}
					default:
					{
					}
				}

				return false;
			}
		};

		this.setBackInterceptor(this.backPressListener);

		// Keeps the WebView clear of the status and navigation bars; while the keyboard is visible
		// the bottom margin follows the keyboard height so the page's lower fields stay reachable.
		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.brwPayment), (view, insets) -> {

			final boolean hasIme = insets.isVisible(WindowInsetsCompat.Type.ime());
			final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
			final Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

			params.topMargin = systemBars.top;

			if (hasIme)
			{
				params.bottomMargin = ime.bottom;
			}
			else
			{
				params.bottomMargin = systemBars.bottom;
			}

			view.setLayoutParams(params);

			// The insets are returned unconsumed so other views still receive them.
			return insets;
		});

	}

	@Override
	protected void onDestroy()
	{
		// The interceptor and insets listener, which both capture this activity, are detached
		// before super.onDestroy.
		this.setBackInterceptor(null);

		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.brwPayment), null);

		super.onDestroy();

		// Queued runnables are removed so none runs against the destroyed activity, and the fields
		// are then cleared.
		this.redirectHandler.removeCallbacks(this.redirectRunnable);
		this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
		this.pollHandler.removeCallbacks(this.pollRunnable);

		this.redirectRunnable = null;
		this.timeoutRunnable = null;
		this.pollRunnable = null;
		this.backPressListener = null;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Interrupts the session-creation thread once the activity is no longer visible; its
		// result runnable still checks isDestroyed before using views.
		if (this.sessionThread != null)
		{
			this.sessionThread.interrupt();
		}
	}

	/**
	 * Provides a JavaScript Interface for reporting failure or non-failure of the Revalue operation.
	 *
	 */
	private final class JsBridge
	{
		@JavascriptInterface()
		public void executeNotification(final String message)
		{
			// Bridge methods are called on a WebView background thread, so the result is handed to
			// ThreadUtils.runOnActivity before any view is touched.
			ThreadUtils.runOnActivity(AddValueWebActivity.this, new Runnable()
			{
				@Override
				public void run()
				{
					// A null or empty message becomes "" and is shown as the unknown result.
					final String msg = !TextUtils.isEmpty(message) ? message : "";

					showResult(msg);
				}
			});
		}
	}
}
