/*
 * Runs an on-screen keypad that builds a PIN of up to eight characters in one text view and hands
 * it to a Messageable. button14 sends the text, button10 clears it, button11 deletes the last
 * character, imageView7 runs the dismiss listener, and every other registered button appends its
 * own label. The enabled state of button10 records whether the display holds typed input or the
 * placeholder text captured from the layout. The close icon's visibility follows the user
 * session's close-hidden flag through the Lifecycle refresh callbacks.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry.ThreadUtils;

import app.laundry2.Executable;
import app.laundry2.Lifecycle;
import app.laundry2.Messageable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;

public class PinPadFragment extends Fragment
    implements Lifecycle, View.OnClickListener {
  /**
   * Placeholder text read from the layout in onViewCreated. The clear branch restores it, and it
   * is never counted as typed input.
   */
  private String defaultDisplay;
  private final int maxLength = 8;
  private Messageable submitListener;
  private Executable dismissListener;

  @Override
  public void onDestroyView() {
    // Every listener set in onViewCreated is cleared here, fourteen in all, so the views stop
    // referring to this fragment.
    Button button14 = requireView().findViewById(R.id.button14);
    Button button0 = requireView().findViewById(R.id.button0);
    Button button1 = requireView().findViewById(R.id.button1);
    Button button2 = requireView().findViewById(R.id.button2);
    Button button3 = requireView().findViewById(R.id.button3);
    Button button4 = requireView().findViewById(R.id.button4);
    Button button5 = requireView().findViewById(R.id.button5);
    Button button6 = requireView().findViewById(R.id.button6);
    Button button7 = requireView().findViewById(R.id.button7);
    Button button8 = requireView().findViewById(R.id.button8);
    Button button9 = requireView().findViewById(R.id.button9);
    Button button10 = requireView().findViewById(R.id.button10);
    Button button11 = requireView().findViewById(R.id.button11);
    ImageView imageView7 = requireView().findViewById(R.id.imageView7);

    super.onDestroyView();

    button14.setOnClickListener(null);
    button0.setOnClickListener(null);
    button1.setOnClickListener(null);
    button2.setOnClickListener(null);
    button3.setOnClickListener(null);
    button4.setOnClickListener(null);
    button5.setOnClickListener(null);
    button6.setOnClickListener(null);
    button7.setOnClickListener(null);
    button8.setOnClickListener(null);
    button9.setOnClickListener(null);
    button10.setOnClickListener(null);
    button11.setOnClickListener(null);
    imageView7.setOnClickListener(null);
  }

  void setSubmitListener(Messageable submitListener) {
    this.submitListener = submitListener;
  }

  void setDismissListener(Executable dismissListener) {
    this.dismissListener = dismissListener;
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.fragment_pin_pad, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    TextView textView = view.findViewById(R.id.textView30);
    Button button14 = view.findViewById(R.id.button14);
    Button button0 = view.findViewById(R.id.button0);
    Button button1 = view.findViewById(R.id.button1);
    Button button2 = view.findViewById(R.id.button2);
    Button button3 = view.findViewById(R.id.button3);
    Button button4 = view.findViewById(R.id.button4);
    Button button5 = view.findViewById(R.id.button5);
    Button button6 = view.findViewById(R.id.button6);
    Button button7 = view.findViewById(R.id.button7);
    Button button8 = view.findViewById(R.id.button8);
    Button button9 = view.findViewById(R.id.button9);
    Button button10 = view.findViewById(R.id.button10);
    Button button11 = view.findViewById(R.id.button11);
    ImageView imageView7 = view.findViewById(R.id.imageView7);

    // The display starts on the placeholder, so submit, clear and backspace stay disabled until
    // the first key press enables them.
    button14.setEnabled(false);
    button10.setEnabled(false);
    button11.setEnabled(false);

    button14.setOnClickListener(this);
    button0.setOnClickListener(this);
    button1.setOnClickListener(this);
    button2.setOnClickListener(this);
    button3.setOnClickListener(this);
    button4.setOnClickListener(this);
    button5.setOnClickListener(this);
    button6.setOnClickListener(this);
    button7.setOnClickListener(this);
    button8.setOnClickListener(this);
    button9.setOnClickListener(this);
    button10.setOnClickListener(this);
    button11.setOnClickListener(this);
    imageView7.setOnClickListener(this);

    // Read in onViewCreated, before view state is restored, so it holds the layout's text rather
    // than any restored input.
    defaultDisplay = textView.getText().toString();
  }

  @Override
  public void onRefreshEnd() {
    // Nothing needs to be done in this event.
  }

  @Override
  public void onResume() {
    if (getView() != null) {
      LinearLayout linearLayout = getView().findViewById(R.id.linearLayout);

      // Move focus to the keypad container.
      linearLayout.requestFocus();
    }

    super.onResume();
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    // Applies the session's close-hidden flag whenever view state is restored, so the icon is
    // correct before any refresh event arrives.
    onRefreshUpdate();
  }

  @Override
  public void onRefreshUpdate() {
    SharedApplication app = SharedApplication.getInstance();
    ImageView imageView7 = requireView().findViewById(R.id.imageView7);

    if (app.getUserSession().isCloseHidden()) {
      imageView7.setVisibility(View.GONE);
    } else {
      imageView7.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v) {
    final TextView textView = requireView().findViewById(R.id.textView30);
    final Button button10 = requireView().findViewById(R.id.button10);
    Button button11 = requireView().findViewById(R.id.button11);
    Button button14 = requireView().findViewById(R.id.button14);

    if (v.getId() == R.id.button14) {
      // Submit the PIN and clear the keypad.
      final String pin = textView.getText().toString();

      // The PIN is captured before the display is cleared and delivered on a later main-thread
      // pass. The listener therefore gets the typed text even though the display resets at once.
      // Delivery is dropped if the activity is gone or destroyed by then.
      ThreadUtils.postToMainThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() == null || getActivity().isDestroyed()) {
            return;
          }

          if (submitListener != null) {
            submitListener.send(pin);
          }
        }
      });

      // Reuses the clear branch to restore the placeholder and disable the three action buttons.
      onClick(button10);
    } else if (v.getId() == R.id.button10) {
      // Clear and reset the display.
      textView.setText(defaultDisplay);

      button10.setEnabled(false);
      button11.setEnabled(false);
      button14.setEnabled(false);
    } else if (v.getId() == R.id.button11) {
      // Backspace.
      String text = textView.getText().toString();
      // Drops one trailing character. For example, 1234 becomes 123.
      text = text.substring(0, textView.getText().length() - 1);
      textView.setText(text);

      // Deleting the last character falls through to the clear branch, so the placeholder and the
      // disabled buttons return.
      if (textView.getText().length() == 0) {
        onClick(button10);
      }
    } else if (v.getId() == R.id.imageView7) {
      // Close the view.
      if (dismissListener != null) {
        dismissListener.execute();
      }
    } else {
      // Any other view with this listener is treated as a key and cast to Button, so only Buttons
      // may reach this branch.
      Button button = (Button) v;

      // A disabled clear button means the placeholder is showing. It is wiped and the action
      // buttons are enabled before the first character is appended.
      if (!button10.isEnabled()) {
        textView.setText("");
        button10.setEnabled(true);
        button11.setEnabled(true);
        button14.setEnabled(true);
      }

      // At the limit further keys are ignored. With eight characters shown, a ninth press changes
      // nothing.
      if (textView.getText().length() < maxLength) {
        textView.setText(textView.getText() + button.getText().toString());
      }
    }
  }

  @Override
  public void onRefreshBegin() {
    // Nothing needs to be done in this event.
  }
}
