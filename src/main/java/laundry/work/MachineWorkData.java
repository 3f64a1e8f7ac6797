/*
 * toWorkData flattens a Machine106, its optional SplitMachine fields, two tracking switches, four
 * dates and a progress-notification switch into one androidx.work Data under fixed string keys,
 * formatting each Date with CommonUtils.createUsDateFormat. fromWorkData reads the same keys back
 * into caller-supplied holders, so both methods must agree on key names and date format. For split
 * data the machine holder receives a new SplitMachine; otherwise the machine already in the holder
 * is overwritten field by field. A date that fails to parse is logged and reported to Crashlytics,
 * and its target keeps its previous value.
 */
package laundry.work;

import androidx.work.Data;

import app.util.BooleanHolder;
import app.util.CommonUtils;
import app.util.ObjectHolder;

import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.util.Date;

/*
Converts the tracked machine state to and from WorkManager input data.
*/
public abstract class MachineWorkData {
    public static Data toWorkData(Machine106 machine, boolean track, boolean trackAlt,
                                Date startDate, Date startAltDate,
                                Date triggerDate, Date triggerAltDate,
                                boolean disableProgressNotification) {
        // Empty defaults mean a plain machine still writes every split key, so both kinds produce
        // the same key set.
        String splitSetupType = "";
        String splitLabel = "";
        boolean isSplit = false;
        boolean splitIsAlt = false;
        if(machine instanceof SplitMachine) {
            SplitMachine splitMachine = (SplitMachine) machine;
            isSplit = true;
            splitSetupType = splitMachine.SplitSetupType;
            splitLabel = splitMachine.SplitLabel;
            splitIsAlt = splitMachine.SplitIsAlt;
        }
        Data.Builder data = new Data.Builder();
        data.putString("machineReaderID", machine.ReaderID);
        data.putString("machineSetupType", machine.SetupType);
        data.putString("machineLabel", machine.Label);
        data.putString("machineSerialNumber", machine.SerialNumber);
        data.putBoolean("machineIsBusy", machine.IsBusy);
        data.putBoolean("machineIsReadyToVend", machine.IsReadyToVend);
        data.putBoolean("machineIsOnline", machine.IsOnline);
        data.putInt("machineMinutesRemaining", machine.MinutesRemaining);
        data.putDouble("machineBasePrice", machine.BasePrice);
        // Dates travel as formatted strings; each Date passed in, and both machine date fields,
        // must be non-null, because DateFormat.format cannot format null.
        data.putString("machineStateDate", CommonUtils.createUsDateFormat().format(machine.StateDate));
        data.putBoolean("machineIsAltStatePossible", machine.IsAltStatePossible);
        data.putBoolean("machineIsAltBusy", machine.IsAltBusy);
        data.putBoolean("machineIsAltReadyToVend", machine.IsAltReadyToVend);
        data.putInt("machineAltMinutesRemaining", machine.AltMinutesRemaining);
        data.putString("machineAltStateDate", CommonUtils.createUsDateFormat().format(machine.AltStateDate));
        data.putBoolean("track", track);
        data.putBoolean("trackAlt", trackAlt);
        data.putString("triggerDate", CommonUtils.createUsDateFormat().format(triggerDate));
        data.putString("triggerAltDate", CommonUtils.createUsDateFormat().format(triggerAltDate));
        data.putString("startDate", CommonUtils.createUsDateFormat().format(startDate));
        data.putString("startAltDate", CommonUtils.createUsDateFormat().format(startAltDate));
        data.putBoolean("disableProgressNotification", disableProgressNotification);

        // fromWorkData checks isSplit first to decide whether to build a SplitMachine.
        data.putBoolean("isSplit", isSplit);
        data.putString("splitSetupType", splitSetupType);
        data.putString("splitLabel", splitLabel);
        data.putBoolean("splitIsAlt", splitIsAlt);

        return data.build();
    }

    @SuppressWarnings("ConstantConditions")
    public static void fromWorkData(Data workData,
                                    ObjectHolder machineHolder,
                                    BooleanHolder track,
                                    BooleanHolder trackAlt,
                                    ObjectHolder startDate,
                                    ObjectHolder startAltDate,
                                    ObjectHolder triggerDate,
                                    ObjectHolder triggerAltDate,
                                    BooleanHolder disableProgressNotification) {
        // A missing key reads as false, so the data is treated as a plain machine.
        boolean isSplit = workData.getBoolean("isSplit", false);
        // When not split nothing is created, so the caller must already have put a Machine106 in
        // machineHolder; every cast below depends on it.
        if(isSplit) {
            SplitMachine splitMachine = new SplitMachine();
            splitMachine.SplitSetupType = workData.getString("splitSetupType");
            splitMachine.SplitLabel = workData.getString("splitLabel");
            // The default true applies only when the key is absent; toWorkData always writes it.
            splitMachine.SplitIsAlt = workData.getBoolean("splitIsAlt", true);
            // The held object is replaced, so any machine the caller put in the holder is
            // discarded and the fields below land on this SplitMachine.
            machineHolder.setValue(splitMachine);
        }
        ((Machine106) machineHolder.getValue()).ReaderID = workData.getString("machineReaderID");
        ((Machine106) machineHolder.getValue()).SetupType = workData.getString("machineSetupType");
        ((Machine106) machineHolder.getValue()).Label = workData.getString("machineLabel");
        ((Machine106) machineHolder.getValue()).SerialNumber = workData.getString("machineSerialNumber");
        ((Machine106) machineHolder.getValue()).IsBusy = workData.getBoolean("machineIsBusy", false);
        ((Machine106) machineHolder.getValue()).IsReadyToVend = workData.getBoolean("machineIsReadyToVend", false);
        ((Machine106) machineHolder.getValue()).IsOnline = workData.getBoolean("machineIsOnline", false);
        ((Machine106) machineHolder.getValue()).MinutesRemaining = workData.getInt("machineMinutesRemaining", 0);
        ((Machine106) machineHolder.getValue()).BasePrice = workData.getDouble("machineBasePrice", 0.0);
        ((Machine106) machineHolder.getValue()).IsAltStatePossible = workData.getBoolean("machineIsAltStatePossible", false);
        ((Machine106) machineHolder.getValue()).IsAltBusy = workData.getBoolean("machineIsAltBusy", false);
        ((Machine106) machineHolder.getValue()).IsAltReadyToVend = workData.getBoolean("machineIsAltReadyToVend", false);
        ((Machine106) machineHolder.getValue()).AltMinutesRemaining = workData.getInt("machineAltMinutesRemaining", 0);
        // Each date is parsed in its own try so one bad string does not stop the rest; on failure
        // StateDate keeps whatever value it had.
        try {
            ((Machine106) machineHolder.getValue()).StateDate = CommonUtils.createUsDateFormat()
                    .parse(workData.getString("machineStateDate"));
        } catch(ParseException exc) {
            // The failure is both printed and recorded, then execution moves on to the next field.
            exc.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
        // Handled the same way as StateDate, independently of it.
        try {
            ((Machine106) machineHolder.getValue()).AltStateDate = CommonUtils.createUsDateFormat()
                    .parse(workData.getString("machineAltStateDate"));
        } catch(ParseException exc) {
            exc.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exc);
        }

        // Absent tracking keys read as false.
        track.setValue(workData.getBoolean("track", false));
        trackAlt.setValue(workData.getBoolean("trackAlt", false));

        // A failed parse leaves triggerDate holding whatever the caller stored before the call.
        try {
            triggerDate.setValue(CommonUtils.createUsDateFormat().parse(workData.getString("triggerDate")));
        } catch(ParseException exc) {
            exc.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
        // Same handling as triggerDate, so an unparsable string leaves triggerAltDate unchanged.
        try {
            triggerAltDate.setValue(CommonUtils.createUsDateFormat().parse(workData.getString("triggerAltDate")));
        } catch(ParseException exc) {
            exc.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
        // startDate and startAltDate follow the same pattern, each failing on its own.
        try {
            startDate.setValue(CommonUtils.createUsDateFormat().parse(workData.getString("startDate")));
        } catch(ParseException exc) {
            exc.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
        // A failure here still lets the notification switch below be read.
        try {
            startAltDate.setValue(CommonUtils.createUsDateFormat().parse(workData.getString("startAltDate")));
        } catch(ParseException exc) {
            exc.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exc);
        }

        // Read last and defaults to false, so progress notifications stay enabled when the key is
        // missing.
        disableProgressNotification.setValue(workData.getBoolean("disableProgressNotification", false));
    }
}
