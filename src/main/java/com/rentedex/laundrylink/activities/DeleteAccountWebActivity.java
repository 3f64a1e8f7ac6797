/*
 * Shows a server-generated account deletion page in a WebView and returns RESULT_OK only when that
 * page calls executeAccountDeleted through the JavaScript bridge named "esd". onCreate starts a
 * background thread that asks the user session for a deletion URL. Back on the activity, it either
 * loads the page or ends with an error. While loading, checkPageLoaded re-posts itself on the
 * main-looper handler every 0.2 seconds and evaluates a script on the page until the page looks
 * real, looks like an error page, or 15 seconds pass. The state field is shared by the loader, the
 * back handler and handleResult, which moves it to Finished once and then ignores later results.
 */
package com.rentedex.laundrylink.activities;

import app.util.CommonUtils;
import app.util.WebErrorUtils;
import app.util.ObjectHolder;
import app.util.BooleanHolder;

import app.laundry.ThreadUtils;
import app.laundry.GlideHelper;
import app.laundry.SilentChromeClient;
import helpers.SilentWebViewClient;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.usersession.UserSession.CreateSessionResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class DeleteAccountWebActivity extends BaseActivity {

	/**
	 * Progress of the screen; only handleResult sets Finished, and once there handleResult ignores
	 * further results and the back-press waiting thread stops.
	 */
	private enum DeleteAccountState {
		CreatingDeleteAccountSession,
		LoadingWebPage,
		WebPageLoaded,
		WebPageLoadingTimeOut,
		Finished
	}

	/**
	 * Outcome passed to handleResult: Success finishes with RESULT_OK, while every other value
	 * shows a status message and finishes with RESULT_CANCELED after a delay.
	 */
	private enum DeleteAccountResult {
		Success,
		Cancelled,
		ServerUnavailable,
		DeleteAccountUnavailable
	}

	private BackInterceptor backPressHandler;
	/**
	 * Wall-clock time taken just before loadUrl; checkPageLoaded measures the 15-second limit from
	 * it.
	 */
	private long loadStartTime = 0;
	/**
	 * Set on the first back press so later presses skip the state handling in the back
	 * interceptor.
	 */
	private boolean backPressed = false;
	private DeleteAccountState state = DeleteAccountState.CreatingDeleteAccountSession;
	/**
	 * Main-looper handler that schedules timeoutRunnable; its pending posts are removed whenever
	 * loading ends or the activity is destroyed.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Each run performs one poll and checkPageLoaded schedules the next itself, so polling goes on
	 * until the timeout or until the callbacks are removed.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			checkPageLoaded();
		}
	};
	/**
	 * Kept so onStop can interrupt the session request if the screen stops before it returns.
	 */
	private Thread sessionThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedApplication sharedApplication = SharedApplication.getInstance();

		super.onCreate(savedInstanceState);

		// If the layout cannot be inflated, the activity finishes as cancelled and returns before
		// the session thread or listeners are set up, since every later step looks up views from
		// this layout.
		try {
			setContentView(R.layout.activity_delete_account_web);
		} catch (InflateException exception) {
			exception.printStackTrace();
			FirebaseCrashlytics.getInstance()
					.recordException(exception);
			setResult(RESULT_CANCELED,
					new Intent());
			finish();
			return;
		}

		// The background image loads asynchronously and is applied to the main layout when ready;
		// clearing the load leaves the current background untouched.
		GlideHelper.with(this)
				.load(R.drawable.login_bg)
				.into(new CustomTarget() {
					@Override
					public void onResourceReady(Object resource, Transition dataSource) {
						applyBackground((Drawable) resource,
								dataSource);
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {
					}

					private void applyBackground(Drawable placeholder,
					                             Transition dataSource) {
						View mainLayoutView;

						mainLayoutView = findViewById(R.id.deleteAccountWebMainLayout);

						mainLayoutView.setBackground(placeholder);
					}
				});

		// The session request runs off the main thread and its outcome is handed back to the
		// activity.
		sessionThread = new Thread("Create Delete Account Session Thread") {
			@Override
			public void run() {
				ObjectHolder<String> sessionUrlHolder;
				CreateSessionResult sessionResult;

				sessionUrlHolder = new ObjectHolder<>(null);
				// createDeleteAccountSession fills sessionUrlHolder with the page URL; only the
				// Success case reads it.
				sessionResult =
						sharedApplication.getUserSession()
								.createDeleteAccountSession(sessionUrlHolder);

				ThreadUtils.runOnActivity(DeleteAccountWebActivity.this,
						new Runnable() {
							@Override
							public void run() {
								// The activity may have been destroyed while the request was
								// running, in which case there are no views to update.
								if (isDestroyed()) {
									return;
								}

								switch (sessionResult) {
									case Success:
										loadDeleteAccountPage(sessionUrlHolder.getValue());
										break;
									case InvalidUser:
									case CouldNotGenerateLink:
									case DeleteAccountTemporarilyUnavailable:
										handleDeleteAccountUnavailable();
										break;
									case DeleteAccountUnavailable:
										handleServerUnavailable();
										break;
									// Unlisted results are logged and handled as the server being
									// unavailable.
									default:
										CommonUtils.logError(String.format(Locale.US,
												"onCreate - " +
														"Unsupported delete account web status (%s)",
												sessionResult));
										handleServerUnavailable();
								}
							}
						});
			}
		};
		sessionThread.start();

		backPressHandler =
				new BackInterceptor() {
					@Override
					public boolean shouldIntercept() {
						// Only the first back press runs the state logic below, and the method
						// returns false on every path.
						if (backPressed) {
							return false;
						}
						backPressed = true;

						// While the session is being created or the page is loading, the result
						// cannot be decided yet, so a helper thread waits for the state to change
						// instead of blocking the main thread.
						switch (state) {
							case CreatingDeleteAccountSession:
							case LoadingWebPage:
								// Waits in the background until the page has loaded or loading has ended
								Thread waitForPageToLoadThread;
								// Every 0.2 seconds the thread posts a state check to the activity
								// and blocks on a latch until that check has run, so at most one
								// check is pending. WebPageLoaded cancels, which sets Finished and
								// stops the next round. While still loading, the check shows the
								// cancelled text. A timeout, Finished, or a destroyed activity
								// ends the loop.
								waitForPageToLoadThread = new Thread() {
									@Override
									public void run() {
										BooleanHolder stopWaiting;
										stopWaiting = new BooleanHolder(false);
										while (!stopWaiting.getValue()) {
											CountDownLatch latch;
											latch = new CountDownLatch(1);

											try {
												Thread.sleep((long) CommonUtils.toMillis(0.2));

												ThreadUtils.runOnActivity(DeleteAccountWebActivity.this,
														new Runnable() {
															@Override
															public void run() {
																switch (state) {
																	case WebPageLoaded:
																		handleCancelled();
																		break;
																	case CreatingDeleteAccountSession:
																	case LoadingWebPage:
																		if (!isDestroyed()) {
																			showStatusText(getString(R.string.operationCancelledErrorText));
																		} else {
																			stopWaiting.setValue(true);
																		}
																		break;
																	case WebPageLoadingTimeOut:
																	case Finished:
																		stopWaiting.setValue(true);
																		break;
																}

																// Reached after every branch, so the waiting thread
																// resumes once each check has run.
																latch.countDown();
															}
														});

												try {
													latch.await();
												} catch (InterruptedException exception) {
													exception.printStackTrace();
													FirebaseCrashlytics.getInstance()
															.recordException(exception);
												}
											} catch (InterruptedException exception) {
												// An interrupt during the sleep ends the loop; other
												// exceptions are recorded and polling continues.
												stopWaiting.setValue(true);
												exception.printStackTrace();
												FirebaseCrashlytics.getInstance()
														.recordException(exception);
											} catch (Exception exception) {
												exception.printStackTrace();
												FirebaseCrashlytics.getInstance()
														.recordException(exception);
											}
										}
									}
								};
								waitForPageToLoadThread.setName("Wait for Web Page to Finish Loading Thread");
								waitForPageToLoadThread.start();
								break;
							// The page is already showing, so the cancellation happens at once.
							case WebPageLoaded:
								handleCancelled();
								break;
						}

						return false;
					}
				};
		setBackInterceptor(backPressHandler);

		// The top margin follows the status and navigation bars. The bottom margin uses the
		// keyboard inset while the keyboard is visible, so page inputs stay above it (for example
		// 800 px instead of a 48 px navigation bar), and otherwise the bars' bottom inset. Insets
		// are returned unconsumed.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.deleteAccountWebView),
				(view, windowInsets) -> {
					boolean isKeyboardVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
					Insets systemBarsInsets =
							windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
					Insets keyboardInsets;
					ViewGroup.MarginLayoutParams marginLayoutParams =
							(ViewGroup.MarginLayoutParams) view.getLayoutParams();

					keyboardInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
					marginLayoutParams.topMargin = systemBarsInsets.top;
					if (isKeyboardVisible) {
						marginLayoutParams.bottomMargin = keyboardInsets.bottom;
					} else {
						marginLayoutParams.bottomMargin = systemBarsInsets.bottom;
					}
					view.setLayoutParams(marginLayoutParams);

					return windowInsets;
				});
	}

	@Override
	protected void onDestroy() {
		// The listener and back interceptor are detached before the superclass teardown, and the
		// pending poll is removed so it cannot run against a destroyed activity.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.deleteAccountWebView),
				null);
		setBackInterceptor(null);

		super.onDestroy();

		handler.removeCallbacks(timeoutRunnable);
		timeoutRunnable = null;
		backPressHandler = null;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Interrupts the session request when the screen leaves the foreground; the runnable
		// posted from that thread checks isDestroyed before touching views.
		if (sessionThread != null) {
			sessionThread.interrupt();
		}
	}

	private void handleSuccess() {
		handleResult(DeleteAccountResult.Success);
	}

	/**
	 * Hides the progress bar and web view and shows the status text before recording the
	 * cancellation.
	 */
	private void handleCancelled() {
		ProgressBar progressBar;
		TextView statusTextView;
		WebView mainWebView;

		progressBar = findViewById(R.id.deleteAccountWebProgressBar);
		statusTextView = findViewById(R.id.deleteAccountWebStatusTextView);
		mainWebView = findViewById(R.id.deleteAccountWebView);

		progressBar.setVisibility(View.GONE);
		statusTextView.setVisibility(View.VISIBLE);
		mainWebView.setVisibility(View.GONE);

		handleResult(DeleteAccountResult.Cancelled);
	}

	private void handleDeleteAccountUnavailable() {
		ProgressBar progressBar;

		progressBar = findViewById(R.id.deleteAccountWebProgressBar);

		progressBar.setVisibility(View.GONE);

		handleResult(DeleteAccountResult.DeleteAccountUnavailable);
	}

	/**
	 * Runs once: the first call moves state to Finished and later calls return immediately, so a
	 * late bridge call, timeout or back press cannot produce a second result.
	 */
	private void handleResult(DeleteAccountResult result) {
		WebView mainWebView;

		mainWebView = findViewById(R.id.deleteAccountWebView);

		if (state == DeleteAccountState.Finished) {
			return;
		} else {
			state = DeleteAccountState.Finished;
		}

		// Stops polling and loading and removes the esd bridge and JavaScript, so the page can no
		// longer report a deletion after a result has been chosen.
		handler.removeCallbacks(timeoutRunnable);
		mainWebView.stopLoading();
		mainWebView.removeJavascriptInterface("esd");
		mainWebView.getSettings()
				.setJavaScriptEnabled(false);
		mainWebView.setWebChromeClient(null);
		mainWebView.setWebViewClient(null);

		// Success returns RESULT_OK at once; every other result leaves a message on screen and
		// finishes later through unwindToMain.
		if (result == DeleteAccountResult.Success) {
			returnSuccess();
		} else if (result == DeleteAccountResult.Cancelled) {
			showStatusText(getString(R.string.operationCancelledErrorText));

			unwindToMain();
		} else if (result == DeleteAccountResult.ServerUnavailable) {
			showStatusText(getString(R.string.checkInternetConnectionErrorText));

			unwindToMain();
		} else if (result == DeleteAccountResult.DeleteAccountUnavailable) {
			showStatusText(getString(R.string.deleteAccountError));

			unwindToMain();
		} else {
			CommonUtils.logError(String.format(Locale.US,
				"executeNotification - Unsupported delete account notification (%s)",
				result));

			showStatusText(getString(R.string.deleteAccountError));

			unwindToMain();
		}
	}

	// Polls the page body every 0.2 s and gives up after 15 seconds of loading
	private void checkPageLoaded() {
		WebView mainWebView;
		String bodyText;

		mainWebView = findViewById(R.id.deleteAccountWebView);
		bodyText = CommonUtils.readRawResource(this,
				R.raw.wv_get_body_text);

		// Example: if loading began 15 300 ms ago, that is 15.3 seconds, over the limit, so the
		// state becomes WebPageLoadingTimeOut, polling stops and no further poll is posted.
		if (CommonUtils.toSeconds(System.currentTimeMillis() -
				loadStartTime) > 15) {
			state = DeleteAccountState.WebPageLoadingTimeOut;
			handler.removeCallbacks(timeoutRunnable);
			ThreadUtils.runOnActivity(this,
					new Runnable() {
						@Override
						public void run() {
							if (!isDestroyed()) {
								WebView mainWebView;
								View progressBar;

								mainWebView = findViewById(R.id.deleteAccountWebView);
								progressBar = findViewById(R.id.deleteAccountWebProgressBar);
								mainWebView.stopLoading();
								progressBar.setVisibility(View.INVISIBLE);
							}

							handleResult(DeleteAccountResult.ServerUnavailable);
						}
					});
			return;
		}
		// The script read from the raw resource is evaluated asynchronously, and the next poll
		// below is posted before this callback runs, so removing timeoutRunnable inside the
		// callback cancels that pending poll.
		mainWebView.evaluateJavascript(bodyText,
				new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						WebView mainWebView;
						View statusTextViewView;
						View progressBar;

						mainWebView = findViewById(R.id.deleteAccountWebView);
						statusTextViewView = findViewById(R.id.deleteAccountWebStatusTextView);
						progressBar = findViewById(R.id.deleteAccountWebProgressBar);

						// An empty result gives nothing to judge yet; the pending poll simply
						// tries again.
						if (TextUtils.isEmpty(value)) {
							return;
						}

						// A non-error page is shown and polling stops, and an error page ends as
						// server unavailable. A result matching neither test leaves polling
						// running until the timeout.
						if (WebErrorUtils.isNotErrorPage(value)) {
							statusTextViewView.setVisibility(View.INVISIBLE);
							mainWebView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
							handler.removeCallbacks(timeoutRunnable);
							state = DeleteAccountState.WebPageLoaded;
						} else if (WebErrorUtils.isErrorPage(value)) {
							mainWebView.stopLoading();
							progressBar.setVisibility(View.INVISIBLE);
							handler.removeCallbacks(timeoutRunnable);

							ThreadUtils.runOnActivity(DeleteAccountWebActivity.this,
									new Runnable() {
										@Override
										public void run() {
											if (!isDestroyed()) {
												handleResult(DeleteAccountResult.ServerUnavailable);
											}
										}
									});
						}
					}
				});

		handler.postDelayed(timeoutRunnable,
				(long) CommonUtils.toMillis(0.2));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadDeleteAccountPage(String url) {
		WebView mainWebView;

		mainWebView = findViewById(R.id.deleteAccountWebView);

		// The state moves to LoadingWebPage before loading starts, so a back press from now on
		// waits for the outcome.
		state = DeleteAccountState.LoadingWebPage;

		mainWebView.getSettings()
				.setJavaScriptEnabled(true);
		// The page reports a completed deletion by calling executeAccountDeleted on the object
		// named esd.
		mainWebView.addJavascriptInterface(new JavascriptBridge(),
				"esd");
		mainWebView.setWebChromeClient(new SilentChromeClient());
		mainWebView.setWebViewClient(new SilentWebViewClient());

		// The timer starts immediately before loadUrl, and the first poll runs 0.2 seconds later.
		loadStartTime = System.currentTimeMillis();
		mainWebView.loadUrl(url);

		handler.postDelayed(timeoutRunnable,
				(long) CommonUtils.toMillis(0.2));
	}

	private void handleServerUnavailable() {
		ProgressBar progressBar;

		progressBar = findViewById(R.id.deleteAccountWebProgressBar);

		progressBar.setVisibility(View.GONE);

		handleResult(DeleteAccountResult.ServerUnavailable);
	}

	private void returnSuccess() {
		Intent intent;

		intent = new Intent();
		setResult(RESULT_OK,
				intent);
		finish();
	}

	/**
	 * Waits one MachineHelper poll interval on a background thread, leaving the status text on
	 * screen for that time. It then finishes as cancelled unless the activity was already
	 * destroyed.
	 */
	private void unwindToMain() {
		Thread unwindToMainThread;

		unwindToMainThread = new Thread("Unwind to Main Activity Thread") {
			@Override
			public void run() {
				try {
					Thread.sleep((long) CommonUtils.toMillis(MachineHelper.getPollIntervalSeconds()));
				} catch (InterruptedException exception) {
					exception.printStackTrace();
					FirebaseCrashlytics.getInstance()
							.recordException(exception);
				}

				ThreadUtils.runOnActivity(
						DeleteAccountWebActivity.this,
						new Runnable() {
							@Override
							public void run() {
								Intent intent;

								if (isDestroyed()) {
									return;
								}

								intent = new Intent();
								setResult(RESULT_CANCELED,
										intent);
								finish();
							}
						});
			}
		};

		unwindToMainThread.start();
	}

	private void showStatusText(String statusText) {
		TextView statusTextView;

		statusTextView = findViewById(R.id.deleteAccountWebStatusTextView);

		statusTextView.setText(statusText);
	}

	/**
	 * Object exposed to page JavaScript as esd. WebView calls its methods on a background thread,
	 * so the work is handed to the activity and skipped if the activity is destroyed.
	 */
	private final class JavascriptBridge {

		@JavascriptInterface
		public void executeAccountDeleted() {
			ThreadUtils.runOnActivity(
					DeleteAccountWebActivity.this,
					new Runnable() {
						@Override
						public void run() {
							if (isDestroyed()) {
								return;
							}

							handleSuccess();
						}
					});
		}
	}
}
