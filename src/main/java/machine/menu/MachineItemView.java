/*
 * Renders one machine row of the menu: bind fills in the type label, machine number, price and
 * connectivity icons, then fills two status sections from the machine's main and alternate states,
 * and shows a separator only when both sections are visible. bindMachineState runs before
 * bindAltState, and the two share the imageLoaded flag, so the alternate section loads its image
 * only when the main section has not already put in the alternate image. Split machines show their
 * own setup type and label, report the chosen half's state in the main section, and hide the
 * alternate section. Images come through GlideHelper and are chosen from the setup type and price.
 */
package machine.menu;

import app.laundry.GlideHelper;
import app.laundry.MachineClassifier;
import app.laundry.MachineSortKey;
import app.laundry.MachineTypes;
import app.util.CommonUtils;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public class MachineItemView extends LinearLayout {

    /**
     * Only bindMachineState sets this. It becomes true after that method loads the alternate
     * (busy) image and false after its standard loads. bindAltState reads it to decide whether to
     * load its own image.
     */
    private boolean imageLoaded;
    /**
     * Compared with the precise remaining seconds. A value below it, such as -301, turns a
     * finished busy row back to available, while values from -300 to 0 keep the busy label.
     */
    private final int threshold = -300;

    public MachineItemView(Context context) {
        super(context);
        this.imageLoaded = false;

        View baseView = inflate(context, R.layout.machine_menu_item, null);

        addView(baseView);
    }

    /**
     * With isAlt false the image is picked by setup type and price. With isAlt true, a visible row
     * uses the primary and tertiary categories through a DrawableImageViewTarget, and a hidden row uses
     * only the tertiary category.
     */
    private void loadMachineImage(ImageView imageView, String setupType, double price, boolean isVisible, boolean isAlt){
        if(isAlt) {
            if(isVisible) {
                GlideHelper.with(this)
                        .loadResourceId(MachineClassifier.primaryCategory(setupType))
                        .placeholder(MachineClassifier.tertiaryCategory(setupType))
                        .into(new DrawableImageViewTarget(imageView));
            } else {
                GlideHelper.with(this)
                        .loadResourceId(MachineClassifier.tertiaryCategory(setupType))
                        .into(imageView);
            }
        }else {
            GlideHelper.with(this)
                    .loadResourceId(MachineClassifier.classifyWithLoad(setupType, price))
                    .into(imageView);
        }
    }

    /**
     * Fills the alternate-state section. The section is made visible first and then hidden for
     * machines without Bluetooth vending, machines without an alternate state and split machines,
     * and also when the alternate state is over threshold or the row is pinned.
     */
    private void bindAltState(View parent, MachineSortKey machinesort) {
        Machine106 machine = machinesort.getMachine();

        ImageView imageView = parent.findViewById(R.id.machine_image);
        TextView upperText = parent.findViewById(R.id.machine_status_upper);
        TextView lowerText = parent.findViewById(R.id.machine_status_lower);
        LinearLayout topPart = parent.findViewById(R.id.alt_state);
        topPart.setVisibility(View.VISIBLE);

        if(!machine.VendBluetooth || !machine.IsAltStatePossible || machine instanceof SplitMachine) {
            topPart.setVisibility(View.GONE);
            return;
        }

        if (machine.isAltOverThreshold() || machinesort.isPinned()) {
            topPart.setVisibility(View.GONE);
            return;
        }

        // A machine that is not busy, or busy but not under threshold, counts as available, and
        // the minutes line is cleared.
        if (!machine.IsAltBusy || !machine.isAltUnderThreshold()) {
            upperText.setText(R.string.available);
            upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.available));
            lowerText.setText("");
            return;
        }

        upperText.setText(R.string.alt_busy);
        upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.done));
        // For zero or negative remaining minutes the label is picked as follows. Online with the
        // raw AltMinutesRemaining field at 0 shows the service notice. Otherwise, precise seconds
        // below threshold show available, and anything else keeps the busy label. For example,
        // offline with seconds at -400 gives available.
        if (machine.getAltMinutesRemaining() <= 0) {
            if (machine.VendBluetooth) {
                boolean delayed = machine.IsOnline && machine.AltMinutesRemaining == 0;
                if(delayed) {
                    upperText.setText(R.string.openService);
                    upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                }
                else if(machine.getAltSecondsRemainingPrecise() < threshold) {
                    upperText.setText(R.string.available);
                    upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.available));
                }
                lowerText.setText("");
                return;
            } else {
                if (machine.AltMinutesRemaining == 0) {
                    lowerText.setText("");
                    upperText.setText(R.string.openService);
                    upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                } else {
                    lowerText.setText(R.string.done);
                }
            }
        } else {
            String minutesStr = formatMinutes(machine.getAltMinutesRemaining());
            lowerText.setText(minutesStr);
        }

        // The Bluetooth branch above returns early, so only the positive-minutes path gets here.
        // The alternate image loads unless the main section already loaded it or the row is
        // pinned.
        if(!imageLoaded && !machinesort.isPinned()) loadMachineImage(imageView, machine.SetupType, machine.BasePrice, machinesort.isVisible(), true);
    }

    /**
     * Fills the main status section and its image, using either the main or the alternate fields
     * of the machine.
     */
    private void bindMachineState(View parent, MachineSortKey machinesort) {
        Machine106 machine = machinesort.getMachine();

        ImageView imageView = parent.findViewById(R.id.machine_image);
        TextView upperText = parent.findViewById(R.id.machine_status_top);
        TextView middleText = parent.findViewById(R.id.machine_status_middle);
        LinearLayout layout = parent.findViewById(R.id.top_state);
        ImageView alternate = parent.findViewById(R.id.splitMachineImage);

        String machineType = machine.SetupType;
        boolean isOverThreshold = machine.isStateOverThreshold();
        boolean isAlternateAvailable = machine.IsAltStatePossible;
        boolean isBusy = machine.IsBusy;
        boolean isUnderThreshold = machine.isStateUnderThreshold();
        int minsRemaining = machine.getMinutesRemaining();
        int statusMins = machine.MinutesRemaining;
        int secsRemaining = machine.getSecondsRemainingPrecise();

        // A split machine reports the half it stands for: its own setup type, plus the alternate
        // fields instead of the main ones when SplitIsAlt is set. The stacked-machine icon is
        // never shown for it.
        if(machine instanceof SplitMachine)
        {
            machineType = ((SplitMachine) machine).SplitSetupType;
            isAlternateAvailable = false;
            boolean isAlt = ((SplitMachine)machine).SplitIsAlt;
            if(isAlt){
                isOverThreshold = machine.isAltOverThreshold();
                isBusy = machine.IsAltBusy;
                isUnderThreshold = machine.isAltUnderThreshold();
                minsRemaining = machine.getAltMinutesRemaining();
                statusMins = machine.AltMinutesRemaining;
                secsRemaining = machine.getAltSecondsRemainingPrecise();
            }
        }

        layout.setVisibility(View.VISIBLE);

        // The standard image loads before any early return, so hidden and available rows show it
        // too, and the flag is reset for this bind.
        loadMachineImage(imageView, machineType, machine.BasePrice, machinesort.isVisible(), false);
        imageLoaded = false;

        // Over threshold or pinned hides the whole section, after the image has already been set.
        if(isOverThreshold || machinesort.isPinned()) {
            layout.setVisibility(View.GONE);
            return;
        }

        // Dryers get the stack icon and every other type gets the stacked icon.
        if(isAlternateAvailable) {
            if(MachineTypes.isDryer(machineType)) {
                alternate.setImageResource(R.drawable.ic_alt_stack_machine);
            } else {
                alternate.setImageResource(R.drawable.ic_alt_stacked_machine);
            }

            alternate.setVisibility(View.VISIBLE);
        } else {
            alternate.setVisibility(View.GONE);
        }

        // Idle, or busy but not under threshold, counts as available, and the minutes line is
        // cleared.
        if (!isBusy || !isUnderThreshold) {
            upperText.setText(R.string.available);
            upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.available));

            middleText.setText("");
            return;
        }

        // A busy row switches to the alternate image and marks it loaded, so bindAltState does not
        // load its own.
        loadMachineImage(imageView, machineType, machine.BasePrice, machinesort.isVisible(), true);
        imageLoaded = true;

        upperText.setText(R.string.alt_busy);
        upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.done));
        // Same label choice as in bindAltState, applied to whichever state was picked above.
        // Online with the raw minutes field at 0 shows the service notice, and seconds below
        // threshold show available.
        if (minsRemaining <= 0) {
            if (machine.VendBluetooth) {
                boolean delayed = machine.IsOnline && statusMins == 0;
                if(delayed) {
                    upperText.setText(R.string.openService);
                    upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                }
                else if(secsRemaining < threshold) {
                    upperText.setText(R.string.available);
                    upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.available));
                }

                middleText.setText("");
                // On the Bluetooth path the standard image replaces the busy image, and the flag
                // is cleared so bindAltState is free to load its image.
                loadMachineImage(imageView, machineType, machine.BasePrice, machinesort.isVisible(), false);
                imageLoaded = false;
            } else {
                if (statusMins == 0) {
                    middleText.setText("");
                    upperText.setText(R.string.openService);
                    upperText.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                    loadMachineImage(imageView, machineType, machine.BasePrice, machinesort.isVisible(), false);
                } else {
                    middleText.setText(R.string.done);
                }
            }
        } else {
            middleText.setText(formatMinutes(minsRemaining));
        }
    }

    /**
     * Builds the minutes text from the application's string resource with a plural suffix. A value
     * of 1 gives an empty suffix; any other value, including 0 or -2, gives s.
     */
    private static String formatMinutes(int minsRemaining) {
        String s = minsRemaining == 1 ? "" : "s";
        return SharedApplication.getInstance().getString(R.string.minutes, minsRemaining, s);
    }

    /**
     * Binds the whole row from the sort key. hideBackground only clears the background; this
     * method never sets one.
     */
    public void bind(MachineSortKey mac, boolean hideBackground) {
        Machine106 machine = mac.getMachine();

        TextView label = this.findViewById(R.id.machine_type);
        ImageView image = this.findViewById(R.id.machine_image);
        TextView number = this.findViewById(R.id.machine_number);
        TextView status = findViewById(R.id.machine_status);
        ImageView bluetoothImage = this.findViewById(R.id.machine_bluetooth);
        ImageView networkImage = this.findViewById(R.id.machine_cloud);
        TextView alertText = this.findViewById(R.id.machine_alert);
        RelativeLayout layout = findViewById(R.id.machine_main);
        View separator = findViewById(R.id.separator);
        LinearLayout topPart = findViewById(R.id.alt_state);
        LinearLayout bottomPart = findViewById(R.id.top_state);

        SharedApplication app = SharedApplication.getInstance();
        String machineType = machine.SetupType;
        String machineName = machine.Label;
        boolean isAltPossible = machine.IsAltStatePossible;

        try {
            GlideHelper.with(this)
                    .loadResourceId(R.drawable.ic_bluetooth)
                    .into(bluetoothImage);

            GlideHelper.with(this)
                    .loadResourceId(R.drawable.ic_network)
                    .into(networkImage);

            // For split machines the name and type come from the split fields, and the type label
            // is built as if no alternate state existed.
            if (machine instanceof SplitMachine){
                machineType = ((SplitMachine)machine).SplitSetupType;
                machineName = ((SplitMachine)machine).SplitLabel;
                isAltPossible = false;
            }

            label.setText(MachineTypes.getDetailedName(getContext(), machineType, machine.BasePrice, isAltPossible));

            loadMachineImage(image, machineType, machine.BasePrice, mac.isVisible(), false);

            number.setText(machineName);

            bluetoothImage.setVisibility(machine.VendBluetooth ? View.VISIBLE : View.GONE);

            status.setText(String.format(Locale.getDefault(), "%s,", CommonUtils.formatCurrency(machine.BasePrice)));
            status.setVisibility(View.VISIBLE);

            // The price is hidden by the session setting, or, for machines without an alternate
            // state, when the type and price make it a standard dryer. Washer-dryers with an
            // alternate state keep the line but with empty text.
            if(app.getUserSession().isPriceHidden()){
                status.setVisibility(View.GONE);
            }

            if(!machine.IsAltStatePossible) {
                if(MachineTypes.isStandardDryer(machineType, machine.BasePrice)) {
                    status.setVisibility(View.GONE);
                }
            } else if(MachineTypes.isWasherDryer(machineType)) {
                status.setText("");
            }

            // Only web-service machines show the network icon and alert text. The alert is red
            // when online and green when offline, and it is hidden if the session hides online
            // status.
            if(machine.VendWebService) {
                if(machine.IsOnline) {
                    alertText.setTextColor(ContextCompat.getColor(getContext(), R.color.AppRed));
                }
                else {
                    alertText.setTextColor(ContextCompat.getColor(getContext(), R.color.AppGreen));
                }
                networkImage.setVisibility(View.VISIBLE);
                alertText.setVisibility(app.getUserSession().isOnlineStatusHidden() ? View.GONE : View.VISIBLE);
            }
            else {
                networkImage.setVisibility(View.GONE);
                alertText.setVisibility(View.GONE);
            }

            // Order matters: bindMachineState sets imageLoaded, and bindAltState reads it before
            // loading its image.
            bindMachineState(this, mac);
            bindAltState(this, mac);
            // Hidden when either section is gone, shown when both are visible.
            if(topPart.getVisibility() != View.VISIBLE || bottomPart.getVisibility() != View.VISIBLE) {
                separator.setVisibility(View.GONE);
            } else {
                separator.setVisibility(View.VISIBLE);
            }

            if (hideBackground) {
                layout.setBackgroundResource(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

}
