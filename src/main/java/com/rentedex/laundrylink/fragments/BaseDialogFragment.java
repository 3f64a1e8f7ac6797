/*
 * Base class for dialog fragments. The dialog is built without a title and with a transparent
 * window background, and helper methods find dialog views by id to read or set text, visibility
 * and enabled state. Subclasses list their clickable view ids in getClickableViewIds. Those views
 * get the fragment itself as click listener on resume and lose it on pause, so a subclass
 * returning ids must implement View.OnClickListener. When the host activity is Stoppable, pausing
 * calls its cancel and resuming calls its stop.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry2.Stoppable;

import app.machine.ui.ResourceIdHolder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
  @CallSuper
  @Override
  public void onPause() {
    super.onPause();

    // The instanceof check lets hosts that are not Stoppable pass through. Either way, the click
    // listeners are detached afterwards.
    if (getActivity() instanceof Stoppable) {
      Stoppable stoppable = (Stoppable) getActivity();
      stoppable.cancel();
    }

    setClickListenersEnabled(false);
  }

  @CallSuper
  @Override
  public void onResume() {
    super.onResume();

    if (getActivity() instanceof Stoppable) {
      Stoppable stoppable = (Stoppable) getActivity();
      stoppable.stop();
    }

    setClickListenersEnabled(true);
  }

  @CallSuper
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Making background of dialog transparent
    if (getDialog() != null && getDialog().getWindow() != null) {
      // A ColorDrawable of 0 is fully transparent, so only the layout's own backgrounds are
      // visible around the content.
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    if (dialog.getWindow() != null) {
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    return dialog;
  }

  protected void setViewEnabled(int id, boolean state) {
    if (getDialog() != null) {
      View v = getDialog().findViewById(id);

      v.setClickable(state);
      v.setEnabled(state);
    }
  }

  protected void setClickListenersEnabled(boolean state) {
    int[] ids = getClickableViewIds();

    if (getDialog() != null) {
      for (final int id : ids) {
        // With the default empty id array the loop does nothing. Passing null leaves the views on
        // screen but makes taps inert, which subclasses use to block repeated clicks.
        getDialog().findViewById(id).setOnClickListener(state ? (View.OnClickListener) this : null);
      }
    }
  }

  /**
   * The empty default means setClickListenersEnabled touches no views unless a subclass overrides
   * this.
   */
  protected int[] getClickableViewIds() {
    // Override this method
    return new int[] {};
  }

  protected String getTextViewText(int id) {
    // An empty string is returned while no dialog exists. A missing id also throws below, because
    // a null view fails the instanceof test.
    String result = "";

    if (getDialog() != null) {
      View v = getDialog().findViewById(id);

      if (!(v instanceof TextView)) {
        throw new RuntimeException("Not a subclass of TextView");
      }

      result = ((TextView) v).getText().toString();
    }

    return result;
  }

  protected void hideKeyboard() {
    if (getContext() == null || getDialog() == null) {
      return;
    }

    // Remove the keypad.
    InputMethodManager inputManager =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The focused view supplies the window token. Without focus there is no token, so the hide
    // call is skipped.
    View v = getDialog().getCurrentFocus();

    if (inputManager != null && inputManager.isAcceptingText() && v != null) {
      inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
  }

  protected void setTextWithFormat(int id, int formatId, Object...args) {
    if (getDialog() != null) {
      View v = getDialog().findViewById(id);

      if (!(v instanceof TextView)) {
        throw new RuntimeException("Not a subclass of TextView");
      }

      ((TextView) v).setText(getString(formatId, args));
    }
  }

  protected void setTextViewText(int id, String text) {
    if (getDialog() != null) {
      View v = getDialog().findViewById(id);

      if (!(v instanceof TextView)) {
        throw new RuntimeException("Not a subclass of TextView");
      }

      ((TextView) v).setText(text);
    }
  }

  protected void setViewVisible(int id, boolean visible) {
    if (getDialog() != null) {
      View v = getDialog().findViewById(id);

      v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set in onCreate because DialogFragment applies the style when it builds the dialog in
    // onCreateDialog, which runs later.
    setStyle(STYLE_NO_TITLE, ResourceIdHolder.resourceId);
  }
}
