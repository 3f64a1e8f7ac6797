/*
 * Shows a dialog for requesting service on one Machine106. It has an image and label for the
 * machine, a wheel of preset choices picked by whether the machine is a washer or a dryer, and a
 * message box capped at 200 characters with a live remaining count. The machine is set through
 * setMachine; after recreation it is found again by serial number in the user session's machine
 * list. Views are filled once, on the first resume that has both a dialog and an activity. Send
 * passes a details string to the Notifier's notify, and Cancel or onCancel calls its dismiss. In
 * both cases the listener is then cleared, so it fires at most once, and the back stack is popped.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry.AppConfig;
import app.laundry.GlideHelper;
import app.laundry.MachineClassifier;
import app.laundry.MachineTypes;

import app.laundry2.Notifier;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.widgets.CardViewBase;
import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RequestServiceDialogFragment extends BaseDialogFragment
    implements View.OnClickListener,
    TextWatcher,
    WheelPicker.OnItemSelectedListener {
  /**
   * Makes setupViews run only once, so later resumes neither add the watcher and listener again
   * nor reset the wheel and message.
   */
  private boolean dataLoaded;
  /**
   * Read by setupViews and onSaveInstanceState. It comes from setMachine or from the serial-number
   * lookup in onViewCreated.
   */
  private Machine106 machine;
  private Notifier selectionListener;
  /**
   * Message restored from saved state. It is null on a fresh start, which setText shows as an
   * empty box.
   */
  private String savedMessage;

  /**
   * Presets used for dryers. With analytics enabled the first of the 14 entries is removed,
   * leaving 13, so position 0 then holds what was the second entry.
   */
  private ArrayList buildLoadOptions() {
    List<String> items =
        new ArrayList<>(Arrays.asList(
            getString(R.string.wheelpicker_full),
            getString(R.string.wheelpicker_1_2),
            getString(R.string.wheelpicker_2_2),
            getString(R.string.wheelpicker_3_2),
            getString(R.string.wheelpicker_4_2),
            getString(R.string.wheelpicker_5_2),
            getString(R.string.wheelpicker_6_2),
            getString(R.string.wheelpicker_7_2),
            getString(R.string.wheelpicker_8_2),
            getString(R.string.wheelpicker_1_3),
            getString(R.string.wheelpicker_2_3),
            getString(R.string.wheelpicker_3_3),
            getString(R.string.wheelpicker_4_3),
            getString(R.string.wheelpicker_5_3)));

    if (AppConfig.isAnalyticsEnabled()) {
      // Drop the first option.
      items.remove(0);
    }

    return (ArrayList) items;
  }

  /**
   * Presets used for washers: 15 entries, or 14 when analytics removes the first.
   */
  private ArrayList buildCycleOptions() {
    List<String> items =
        new ArrayList<>(Arrays.asList(
            getString(R.string.wheelpicker_normal),
            getString(R.string.wheelpicker_small_loads),
            getString(R.string.wheelpicker_large_loads),
            getString(R.string.wheelpicker_small_heavy),
            getString(R.string.wheelpicker_large_heavy),
            getString(R.string.wheelpicker_heavy),
            getString(R.string.wheelpicker_heavy_plus),
            getString(R.string.wheelpicker_whites),
            getString(R.string.wheelpicker_water_saver),
            getString(R.string.wheelpicker_speed_wash),
            getString(R.string.wheelpicker_speedy_2x),
            getString(R.string.wheelpicker_speedy_big_load),
            getString(R.string.wheelpicker_wash_mix),
            getString(R.string.wheelpicker_printing_machine),
            getString(R.string.wheelpicker_party)
        )
    );

    if (AppConfig.isAnalyticsEnabled()) {
      // Drop the first option.
      items.remove(0);
    }

    return (ArrayList) items;
  }

  /**
   * Single entry for machines that are neither washer nor dryer, so the wheel always has an item
   * at position 0 for the initial selection call.
   */
  private ArrayList buildDefaultOption() {
    List<String> items =
        new ArrayList<>(Arrays.asList(getString(R.string.wheelpicker_default)));

    return (ArrayList) items;
  }

  private void setupViews() {
    ImageView imageView50 = requireDialog().findViewById(R.id.imageView50);
    TextView textView56 = requireDialog().findViewById(R.id.textView56);
    EditText editText = requireDialog().findViewById(R.id.editText);
    WheelPicker wheelPicker = requireDialog().findViewById(R.id.wheelPicker);

    // The image resource is chosen from both the setup type and the base price.
    GlideHelper.with(this)
        .loadResourceId(MachineClassifier.classifyWithLoad(machine.SetupType, machine.BasePrice))
        .into(imageView50);
    textView56.setText(machine.Label);
    editText.addTextChangedListener(this);
    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
    // Set after the watcher is attached, so afterTextChanged runs and fills the
    // remaining-characters label for the restored text.
    editText.setText(savedMessage);

    if (MachineTypes.isWasher(machine.SetupType)) {
      wheelPicker.setData(buildCycleOptions());
    } else if (MachineTypes.isDryer(machine.SetupType)) {
      wheelPicker.setData(buildLoadOptions());
    } else {
      wheelPicker.setData(buildDefaultOption());
    }

    // The manual call that follows sets the message card for position 0 before the user scrolls.
    wheelPicker.setOnItemSelectedListener(this);

    // Apply the initial selection to the UI.
    onItemSelected(
        wheelPicker, wheelPicker.getData().get(0), 0);
  }

  private void onCancelSelected() {
    // The keyboard is hidden before dismiss, while the dialog and its focused view can still be
    // reached.
    hideKeyboard();

    dismiss();

    if (selectionListener != null) {
      selectionListener.dismiss();
      // Nulled after the call so a later onCancel cannot report a second dismissal.
      selectionListener = null;
    }
  }

  private void onConfirmSelected() {
    Dialog dialog = getDialog();
    // Stays empty if the dialog is already gone.
    String details = "";

    if (dialog != null) {
      WheelPicker wheelPicker = dialog.findViewById(R.id.wheelPicker);
      EditText editText = dialog.findViewById(R.id.editText);

      if (!AppConfig.isAnalyticsEnabled()) {
        // Without analytics, position 0 means the typed message is used. For example, position 3
        // sends the fourth wheel entry instead, and the message box is ignored.
        if (wheelPicker.getCurrentItemPosition() > 0) {
          // Use the selected preset.
          details = (String) wheelPicker.getData().get(wheelPicker.getCurrentItemPosition());
        } else {
          // Use the text typed into the message box.
          details = editText.getText().toString();
        }
      } else {
        // With analytics on, the selected entry and the message are always combined, with the
        // message in parentheses after the entry.
        details = String.format(Locale.US, "%1s (%2s)",
            wheelPicker.getData().get(wheelPicker.getCurrentItemPosition()),
            editText.getText());
      }
    }

    hideKeyboard();

    dismiss();

    if (selectionListener != null) {
      selectionListener.notify(machine, details);
      selectionListener = null;
    }
  }

  @Override
  public void onDestroyView() {
    Dialog dialog = getDialog();

    if (getView() != null) {
      // Removes the insets listener installed in onViewCreated, which refers to the root view.
      ViewCompat.setOnApplyWindowInsetsListener(getView(), null);
    }

    if (dialog != null) {
      EditText editText = dialog.findViewById(R.id.editText);

      editText.removeTextChangedListener(this);

      if (dialog.getWindow() != null) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
      }

      WheelPicker wheelPicker = dialog.findViewById(R.id.wheelPicker);

      wheelPicker.setOnItemSelectedListener(null);
    }

    super.onDestroyView();
  }

  @Override
  public void onItemSelected(WheelPicker picker, Object data, int position) {
    CardViewBase cardViewBase52 = requireDialog().findViewById(R.id.cardViewBase52);

    // With analytics on, the card stays visible whatever is selected, because the message is
    // always sent with the entry.
    if (!AppConfig.isAnalyticsEnabled()) {
      // Position 0 needs the typed message, so the card shows. Any preset hides the card and the
      // keyboard, since the message would not be sent.
      if (position > 0) {
        // Hide the keypad and the Message Library for non-default options.
        hideKeyboard();
        cardViewBase52.setVisibility(View.GONE);
      } else {
        cardViewBase52.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    hideKeyboard();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Waits for a resume with both a dialog and an activity, because setupViews calls
    // requireDialog and reads string resources.
    if (!dataLoaded) {
      if (getDialog() != null) {
        if (getActivity() != null) {
          setupViews();

          dataLoaded = true;
        }
      }
    }
  }

  @Override
  public void dismiss() {
    super.dismiss();

    if (getActivity() != null) {
      // dismiss also pops the activity's back stack, so one call both closes the dialog and
      // removes the top back-stack entry.
      getActivity().getSupportFragmentManager().popBackStack();
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    Dialog dialog = getDialog();

    super.onSaveInstanceState(outState);

    // Only the serial number is saved. onViewCreated resolves it back to a machine from the
    // session list.
    outState.putString("SerialNumber", machine.SerialNumber);

    if (dialog != null) {
      EditText editText = dialog.findViewById(R.id.editText);

      outState.putString("Message", editText.getText().toString());
    }
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.fragment_service_request_dialog, container);
  }

  @Override
  public void onViewCreated(
      @NonNull View view, @Nullable Bundle savedInstanceState) {
    SharedApplication app = SharedApplication.getInstance();
    String serialNumber = null;

    super.onViewCreated(view, savedInstanceState);

    // Restore the machine and message after recreation.
    if (savedInstanceState != null) {
      serialNumber = savedInstanceState.getString("SerialNumber", null);
      savedMessage = savedInstanceState.getString("Message");

      if (serialNumber != null) {
        ArrayList<Machine106> machines = app.getUserSession().getMachines();

        for (Machine106 machine : machines) {
          // Matching ignores case. If nothing matches, the machine field is left as it was.
          if (machine.SerialNumber.equalsIgnoreCase(serialNumber)) {
            this.machine = machine;
            break;
          }
        }
      }
    }

    if (AppConfig.isAnalyticsEnabled()) {
      EditText editText = view.findViewById(R.id.editText);

      editText.setHint(R.string.dialog_request_message_analytics_hint);
    }

    // Back presses and outside taps do not close the dialog; only the two buttons do.
    setCancelable(false);

    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      // Retrieve the insets.
      boolean imVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
      androidx.core.graphics.Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      androidx.core.graphics.Insets kbInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

      // Adjust the insets.
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

      // The root's margins follow the insets. The top margin takes the status bar or cutout inset.
      // The bottom margin takes the keyboard height while the keyboard shows and the bar inset
      // otherwise, so a 900 px keyboard gives a 900 px bottom margin.
      mlp.topMargin = barInsets.top;

      if (imVisible) {
        mlp.bottomMargin = kbInsets.bottom;
      } else {
        mlp.bottomMargin = barInsets.bottom;
      }

      v.setLayoutParams(mlp);

      // Returning CONSUMED keeps the insets from reaching child views, so they do not add their
      // own padding on top of these margins.
      return WindowInsetsCompat.CONSUMED;
    });
  }

  @Override
  protected int[] getClickableViewIds() {
    // Both buttons go through BaseDialogFragment's listener switching, which attaches this
    // fragment on resume and detaches it on pause.
    return new int[] { R.id.buttonCancel, R.id.buttonSend };
  }

  @Override
  public void onCancel(@NonNull DialogInterface dialog) {
    super.onCancel(dialog);

    if (getActivity() != null) {
      getActivity().getSupportFragmentManager().popBackStack();
    }

    if (selectionListener != null) {
      selectionListener.dismiss();
      selectionListener = null;
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    Handler handler = new Handler(Looper.getMainLooper());

    // Disable all of the buttons to prevent duplicate clicks
    // from being registered.
    setClickListenersEnabled(false);

    // The action runs on a later main-thread pass after a 1 ms delay. Listeners are already
    // removed, so a second tap in between has no effect. They are not re-enabled here, because
    // both actions dismiss the dialog.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (id == R.id.buttonCancel) {
          // Decline.
          onCancelSelected();
        } else if (id == R.id.buttonSend) {
          // Confirm.
          onConfirmSelected();
        }
      }
    }, 1);
  }

  @Override
  public void afterTextChanged(Editable s) {
    Dialog dialog = getDialog();

    if (dialog == null) {
      return;
    }

    EditText editText = dialog.findViewById(R.id.editText);
    TextView textView57 = dialog.findViewById(R.id.textView57);
    int maxLength = 200;
    // For example, 150 characters typed leaves 50. At 200 the no-more text replaces the count
    // rather than showing zero.
    int remaining = maxLength - editText.length();

    if (remaining > 0) {
      textView57.setText(getString(R.string.dialog_request_remaining_characters, remaining));
    } else {
      textView57.setText(R.string.dialog_request_no_more_characters);
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Do nothing.
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Do nothing.
  }

  /**
   * On a fresh start this must be called before the dialog is resumed, because setupViews reads
   * the machine's fields.
   */
  public void setMachine(Machine106 machine) {
    this.machine = machine;
  }

  void setSelectionListener(Notifier selectionListener) {
    this.selectionListener = selectionListener;
  }
}
