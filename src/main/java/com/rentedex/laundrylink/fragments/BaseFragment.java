/*
 * Gives fragments two shared services. The first is a single non-cancelable progress dialog
 * tracked in one field. The second is keyboard hiding that can run a follow-up step once the
 * keyboard is gone. hideKeyboardAndRun uses an insets-listener path on API 36 and later and an
 * InputMethodManager result-callback path before that. Both paths run the step at once when no
 * keyboard is accepting text, and both skip everything, the step included, if the fragment has no
 * activity or view.
 */
package com.rentedex.laundrylink.fragments;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.dialogs.ProgressDialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {
  /**
   * Non-null only while a dialog started by one of the show methods is up. It turns repeat show
   * calls into no-ops until dismissProgress clears it.
   */
  private ProgressDialog progressDialog = null;

  protected void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    // Cleared even when already null, so the next show call always builds a fresh dialog.
    progressDialog = null;
  }

  /**
   * Uses the appropriate method (based on SDK version)
   * for hiding the keyboard and executes optional logic
   * if necessary.
   * @param runnable the extra step
   */
  protected void hideKeyboardAndRun(Runnable runnable) {
    if (Build.VERSION.SDK_INT >= 36) {  // API 36 (Android 16) and later
      hideKeyboardWithInsets(runnable);
    } else {
      hideKeyboardLegacy(runnable);
    }
  }

  protected void hideKeyboardLegacy(Runnable runnable) {
    Context context = getActivity();
    View view = getView();
    ResultReceiver resultReceiver = null;

    if (runnable != null) {
      // Bound to the main looper, so the step runs on the UI thread once the input method reports
      // its result.
      resultReceiver = new RunnableResultReceiver(
          new Handler(Looper.getMainLooper()), runnable);
    }

    if (context != null && view != null) {
      InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

      if (inputManager != null && inputManager.isAcceptingText()) {
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
      } else if (runnable != null) {
        runnable.run();
      }
    }
  }

  protected void hideKeyboardWithInsets(Runnable runnable) {
    FragmentActivity fragmentActivity = getActivity();

    if (fragmentActivity != null && getView() != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
      // May be null before the decor view is attached. In that case only isAcceptingText decides
      // whether to hide.
      WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(fragmentActivity.getWindow().getDecorView());

      if (inputMethodManager != null && inputMethodManager.isAcceptingText()
          && (rootInsets == null || rootInsets.isVisible(WindowInsetsCompat.Type.ime()))) {
        // The listener is installed on the decor view before hide is called, so the inset change
        // that hide triggers is observed.
        View action = fragmentActivity.getWindow().getDecorView();
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(fragmentActivity.getWindow(), action);

        // Run the extra step once the keyboard is no longer visible.
        ViewCompat.setOnApplyWindowInsetsListener(action, new OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
            if (!insets.isVisible(WindowInsetsCompat.Type.ime())) {
              // The listener removes itself on the first pass without the keyboard, so the step
              // runs once. Passes while the keyboard is still visible are ignored.
              ViewCompat.setOnApplyWindowInsetsListener(action, null);

              if (runnable != null) {
                runnable.run();
              }
            }

            return insets;
          }
        });

        windowInsetsController.hide(WindowInsetsCompat.Type.ime());
      } else if (runnable != null) {
        runnable.run();
      }
    }
  }

  protected void showProgress() {
    if (getContext() == null) {
      return;
    }

    if (progressDialog == null) {
      progressDialog = new ProgressDialog(getContext());
      progressDialog.setCancelable(false);

      progressDialog.show();
    }
  }

  protected void showProgressWithMessage(int resourceId) {
    if (getContext() == null) {
      return;
    }

    // If a dialog is already showing, the new message id is ignored.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(getContext());
      progressDialog.setMessageResId(resourceId);
      progressDialog.setCancelable(false);

      progressDialog.show();
    }
  }

  /**
   * Adapts the result callback of hideSoftInputFromWindow to a Runnable and ignores the result
   * code. The step therefore runs whatever the input method reports.
   */
  private static class RunnableResultReceiver extends ResultReceiver {
    private final Runnable action;

    public RunnableResultReceiver(Handler handler, Runnable action) {
      super(handler);
      this.action = action;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      action.run();
    }
  }
}
