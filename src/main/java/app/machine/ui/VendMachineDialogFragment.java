/*
 * Shows one machine in a dialog and lets the user pick an action on it. Callers pass the machine,
 * the presenter, the alert status and the display flags through the setters, and these values are
 * read when the view is created. onViewCreated replaces them with saved state when there is any.
 * It then draws the machine card, title and buttons, hiding buttons according to the tracking,
 * alt-state, session and startable rules. A click is posted to the main thread and routed to one
 * action, which dismisses the dialog (also popping the back stack) and then calls the presenter
 * once with the machine. Cancelling tells the presenter open and pops the back stack, then pops it
 * again on the next resume.
 */
package app.machine.ui;

import app.laundry.MachineSortKey;
import app.laundry.MachineTypes;
import app.laundry2.MachineController;
import app.util.CommonUtils;
import machine.menu.MachineItemView;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;
import com.rentedex.laundrylink.fragments.BaseDialogFragment;
import com.rentedex.laundrylink.usersession.UserSession;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public class VendMachineDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Set to null right after each presenter call, so a later action or cancel finds it null and
     * makes no further call.
     */
    private MachineController vendPresenter;
    /**
     * Held per instance, so setMachine on one instance does not change what another shows or acts
     * on.
     */
    private Machine106 machine;

    /**
     * Its code, 0, 1 or 2, picks the dispatch button text and the Ticket sent by dispatch.
     */
    private MachineHelper.AlertCode vendMethodStatus;

    /**
     * Display flags passed to updateView from refreshView and kept across recreation in the saved
     * state.
     */
    private boolean tracking;
    private boolean trackingAlt;
    private boolean hideMachineStatus;
    private boolean startable;
    private boolean trackable;

    private boolean cancelPressed = false;

    /**
     * Maps codes 0, 1 and 2 to a Ticket with the same code; any other code, such as 5, is reported
     * to Crashlytics and falls back to Ticket(0). The status must be non-null, since its code is
     * read directly.
     */
    private static MachineController.Ticket translateVendStatus(MachineHelper.AlertCode status) {
        switch (status.code) {
            case 0:
                return new MachineController.Ticket(0);
            case 1:
                return new MachineController.Ticket(1);
            case 2:
                return new MachineController.Ticket(2);
        }

        FirebaseCrashlytics.getInstance().recordException(
                new RuntimeException(String.format(Locale.US, "translateVendMachineDetails - Unknown Vend Method Status (%d)", status.code)));

        return new MachineController.Ticket(0);
    }

    /**
     * Like the other actions, this calls dismiss() first and then acts only while both the presenter
     * and the machine are still set.
     */
    private void cancelSession() {
        dismiss();

        if (vendPresenter != null && machine != null) {
            vendPresenter.open();
            vendPresenter = null;
            machine = null;
        }
    }

    /**
     * Reads the machine field, which must be non-null, and the given flags; views are found
     * through requireDialog(), which throws if there is no dialog yet. Buttons are only ever
     * hidden here, never shown.
     */
    private void updateView(
            boolean tracking,
            boolean trackingAlt,
            boolean hideMachineStatus,
            boolean startable,
            boolean trackable,
            MachineHelper.AlertCode status) {
        SharedApplication app = SharedApplication.getInstance();

        TextView title = requireDialog().findViewById(R.id.vend_machine_name);
        TextView action = requireDialog().findViewById(R.id.vend_machine_dispatch);
        LinearLayout machineLayout = requireDialog().findViewById(R.id.vend_machine_card);

        /*----- SET DISPLAY ONLY MACHINE -----*/

        MachineSortKey machineDetails = new MachineSortKey(machine, hideMachineStatus);
        MachineItemView machineView = new MachineItemView(requireActivity());

        boolean alt = machine.IsAltStatePossible;
        String setupType = machine.SetupType;

        machineView.bind(machineDetails, true);
        machineLayout.addView(machineView);

        // A split machine uses its own setup type for the title and is treated as having no alt
        // state, so the simpler finish-button rule below applies.
        if (machine instanceof SplitMachine) {
            setupType = ((SplitMachine) machine).SplitSetupType;
            alt = false;
        }

        title.setText(MachineTypes.getDisplayName(requireActivity(), setupType, machine.BasePrice.doubleValue()));

        // Example with alt state possible, tracking true and trackingAlt false: if the alt side is
        // busy and under threshold with 5 minutes left, the finish button stays; with 1 minute
        // left it is hidden. With neither side tracked, no rule hides it.
        if (!alt) {
            //If we are already tracking, or there is no way to track, then hide the finish button
            if (tracking || !trackable)
                setViewVisible(R.id.vend_machine_finish_session, false);
        } else {
            //If vend is tracking, but alt button is tracking as well - hide!
            if (tracking && trackingAlt)
                setViewVisible(R.id.vend_machine_finish_session, false);
                //Tracking standard only: hide unless alt is busy, under threshold and has more than a minute left
            else if (tracking && !trackingAlt) {
                if (!machine.IsAltBusy || !machine.isAltUnderThreshold()) {
                    setViewVisible(R.id.vend_machine_finish_session, false);
                } else if (machine.getAltMinutesRemaining() <= 1) {
                    setViewVisible(R.id.vend_machine_finish_session, false);
                }
            }
            //Tracking alt only: hide unless standard is busy, under threshold and has more than a minute left
            else if (!tracking && trackingAlt) {
                if (!machine.IsBusy || !machine.isStateUnderThreshold()) {
                    setViewVisible(R.id.vend_machine_finish_session, false);
                } else if (machine.getMinutesRemaining() <= 1) {
                    setViewVisible(R.id.vend_machine_finish_session, false);
                }
            }
        }


        // The forget button is hidden for a blocked machine or when the session display mode is
        // Hide.
        if (app.getUserSession().isBlockedMachine(machine))
            setViewVisible(R.id.vend_machine_forget, false);

        else if (app.getUserSession().getDisplayMode() == UserSession.DisplayMode.Hide)
            setViewVisible(R.id.vend_machine_forget, false);


        // The dispatch button stays only when startable is true and canStartVend() returns false.
        if (!startable || app.getUserSession().canStartVend())
            setViewVisible(R.id.vend_machine_dispatch, false);

        // Codes 0 and 1 share the report text and 2 shows the problem text; unknown codes show the
        // report text and are logged.
        switch (status.code) {
            case 0:
                action.setText(R.string.vend_machine_report);
                break;
            case 1:
                action.setText(R.string.vend_machine_report);
                break;
            case 2:
                action.setText(R.string.vend_machine_problem);
                break;
            default:
                action.setText(R.string.vend_machine_report);

                FirebaseCrashlytics.getInstance().recordException(
                        new RuntimeException(String.format(Locale.US, "initializeView - Unknown Vend Method Status (%d)", status.code)));

                break;
        }
    }

    private void refreshView() {
        // Thresholds are taken from the current session on each refresh, before the machine is
        // drawn.
        Machine106.setMachineThresholds(SharedApplication.getInstance().getUserSession());

        // With no machine (never set, or cleared by an earlier action), nothing can be drawn, so
        // dismiss() is posted 100 ms later on the main thread instead.
        if (machine == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    VendMachineDialogFragment.this.dismiss();
                }
            }, 100);
        } else
            updateView(tracking, trackingAlt, hideMachineStatus, startable, trackable, vendMethodStatus);
    }

    /**
     * Sends the machine to the presenter's close, guarded and cleared the same way as
     * cancelSession.
     */
    private void finishVend() {
        dismiss();

        if (vendPresenter != null && machine != null) {
            vendPresenter.close(machine);
            vendPresenter = null;
            machine = null;
        }
    }

    /**
     * Bound to the forget button in onClick; passes the machine to the presenter's update.
     */
    private void startVend() {
        dismiss();

        if (vendPresenter != null && machine != null) {
            vendPresenter.update(machine);
            vendPresenter = null;
            machine = null;
        }
    }

    /**
     * Bound to the dispatch button; the presenter receives the machine with the Ticket translated
     * from the current status code.
     */
    private void submitVendStatus() {
        dismiss();

        if (vendPresenter != null && machine != null) {
            vendPresenter.dispatch(machine, translateVendStatus(vendMethodStatus));
            vendPresenter = null;
            machine = null;
        }
    }

    public void setHideMachineStatus(boolean hideMachineStatus) {
        this.hideMachineStatus = hideMachineStatus;
    }

    public void setStartable(boolean startable) {
        this.startable = startable;
    }

    public void setTrackable(boolean trackable) {
        this.trackable = trackable;
    }

    public void setTracking(boolean tracking, boolean trackingAlt) {
        this.tracking = tracking;
        this.trackingAlt = trackingAlt;
    }

    /**
     * May be a SplitMachine; onSaveInstanceState stores it under a second key so the subclass
     * comes back on restore.
     */
    public void setMachine(Machine106 m) {
        machine = m;
    }

    public void setVendStatus(MachineHelper.AlertCode status) {
        vendMethodStatus = status;
    }

    public void setVendPresenter(MachineController presenter) {
        vendPresenter = presenter;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Consumes the flag set by onCancel so the extra pop happens once; a failure is logged to
        // Crashlytics, not rethrown.
        if (cancelPressed) {
            cancelPressed = false;

            if (getActivity() != null) {
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
    }

    @Override
    public void dismiss() {
        // Every action and the no-machine path in refreshView go through this override, so each
        // also pops the back stack when attached to an activity.
        super.dismiss();

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A SplitMachine is stored under both keys; otherwise the SplitMachine key holds null, and
        // onViewCreated keeps the plain machine.
        outState.putParcelable("Machine", machine);

        if (machine instanceof SplitMachine)
            outState.putParcelable("SplitMachine", machine);
        else
            outState.putParcelable("SplitMachine", null);

        outState.putBoolean("Tracking", tracking);
        outState.putBoolean("TrackingAlt", trackingAlt);

        outState.putBoolean("HideMachineStatus", hideMachineStatus);

        outState.putBoolean("Startable", startable);
        outState.putBoolean("Trackable", trackable);

        // A null status is saved as 0, so after recreation vendMethodStatus is a non-null
        // AlertCode.
        if (vendMethodStatus != null)
            outState.putInt("VendMachineStatus", vendMethodStatus.code);
        else
            outState.putInt("VendMachineStatus", 0);

        outState.putBoolean("CancelPressed", cancelPressed);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state, when present, overrides what the setters gave. The presenter is not part of
        // it, so after recreation it stays null unless setVendPresenter is called again, and the
        // actions then only dismiss.
        if (savedInstanceState != null) {
            machine = CommonUtils.getParcelableCompat(savedInstanceState,"Machine",Machine106.class);

            // Read with the subclass type so a split machine keeps its split fields; when non-null
            // it replaces the value read above.
            SplitMachine split = CommonUtils.getParcelableCompat(savedInstanceState,"SplitMachine",SplitMachine.class);

            if (split != null)
                machine = split;

            tracking = savedInstanceState.getBoolean("Tracking");
            trackingAlt = savedInstanceState.getBoolean("TrackingAlt");

            hideMachineStatus = savedInstanceState.getBoolean("HideMachineStatus");

            startable = savedInstanceState.getBoolean("Startable");
            trackable = savedInstanceState.getBoolean("Trackable");

            vendMethodStatus = new MachineHelper.AlertCode(savedInstanceState.getInt("VendMachineStatus"));

            cancelPressed = savedInstanceState.getBoolean("CancelPressed");
        }

        // Lets the dialog be cancelled, which runs onCancel.
        setCancelable(true);
        refreshView();
    }

    /**
     * Each ID here matches one branch in onClick.
     */
    @Override
    protected int[] getClickableViewIds() {
        return new int[]{
                R.id.vend_machine_dispatch,
                R.id.vend_machine_forget,
                R.id.vend_machine_finish_session,
                R.id.vend_machine_cancel};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_vend_machine, container, false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Recorded so onResume() repeats the getSupportFragmentManager().popBackStack() call once; the flag is also saved with the
        // instance state.
        cancelPressed = true;

        // Failures here are logged to Crashlytics rather than thrown out of the cancel callback.
        if (getActivity() != null) {
            try {
                getActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        // Unlike the button actions, cancel only drops the presenter and leaves the machine
        // set.
        if (vendPresenter != null) {
            vendPresenter.open();
            vendPresenter = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Captured as final so the posted Runnable can read it after onClick returns.
        final int viewId = view.getId();

        // The action runs on a later main-thread turn, after a 1 ms delay, rather than inside the
        // click callback; a view ID outside the four below does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewId == R.id.vend_machine_dispatch) {
                    submitVendStatus();
                } else if (viewId == R.id.vend_machine_forget) {
                    startVend();
                } else if (viewId == R.id.vend_machine_finish_session) {
                    finishVend();
                } else if (viewId == R.id.vend_machine_cancel) {
                    cancelSession();
                }
            }
        }, 1);
    }
}
