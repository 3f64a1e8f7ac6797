package laundry;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import app.util.BooleanHolder;
import app.util.ObjectHolder;

import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;
import com.rentedex.laundrylink.notification.NotificationHelper;
import com.rentedex.laundrylink.notification.Workers.MachineCycleCompleteWorkerRequest;
import com.rentedex.laundrylink.notification.Workers.MachineCycleProgressWorkerRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import laundry.work.MachineStatus;
import laundry.work.MachineWorkData;

/**
 * The tracked pockets, kept in SharedPreferences so that the workers, the dismiss receiver and the
 * app see the same set across process restarts. Each entry is the machine's work data
 * (MachineWorkData) under the name of its progress work (MachineStatus.cycleProgressMessage): one
 * entry per split half, or one per whole machine with its main and alt pockets flagged. Entries
 * cleared at the end of a cycle are remembered as finished until the app has handled them.
 */
public abstract class MachineTracker {
    private static final String PREFERENCES = "machine_tracker";
    private static final String TRACKED = "tracked ";
    private static final String FINISHED = "finished ";
    private static final String SESSION_KEY = "session key";

    private static class Entry {
        final ObjectHolder machine = new ObjectHolder(new Machine106());
        final BooleanHolder track = new BooleanHolder();
        final BooleanHolder trackAlt = new BooleanHolder();
        final ObjectHolder startDate = new ObjectHolder(new Date());
        final ObjectHolder startAltDate = new ObjectHolder(new Date());
        final ObjectHolder triggerDate = new ObjectHolder(new Date());
        final ObjectHolder triggerAltDate = new ObjectHolder(new Date());
        final BooleanHolder silent = new BooleanHolder();

        Machine106 getMachine() {
            return (Machine106) machine.getValue();
        }

        String encode() {
            Data data = MachineWorkData.toWorkData(getMachine(), track.getValue(), trackAlt.getValue(),
                    (Date) startDate.getValue(), (Date) startAltDate.getValue(),
                    (Date) triggerDate.getValue(), (Date) triggerAltDate.getValue(), silent.getValue());
            return Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
        }

        static Entry decode(String text) {
            Entry entry = new Entry();
            MachineWorkData.fromWorkData(Data.fromByteArray(Base64.decode(text, Base64.NO_WRAP)), entry.machine,
                    entry.track, entry.trackAlt, entry.startDate, entry.startAltDate, entry.triggerDate,
                    entry.triggerAltDate, entry.silent);
            return entry;
        }
    }

    private static SharedPreferences getPreferences() {
        return NotificationHelper.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Entry getEntry(Machine106 machine) {
        String text = getPreferences().getString(TRACKED + MachineStatus.cycleProgressMessage(machine), null);
        return (text != null) ? Entry.decode(text) : null;
    }

    private static ArrayList getEntries() {
        ArrayList entries = new ArrayList();
        for (Map.Entry<String, ?> item : getPreferences().getAll().entrySet()) {
            if (item.getKey().startsWith(TRACKED)) {
                entries.add(Entry.decode((String) item.getValue()));
            }
        }
        return entries;
    }

    /**
     * The serial may come back from a notification ID, where it went through
     * MachineStatus.machineFlags, so that form is matched as well as the serial itself.
     */
    public static synchronized Machine106 findTracked(String serial, boolean split, boolean alt) {
        for (Object o : getEntries()) {
            Machine106 machine = ((Entry) o).getMachine();
            boolean isSplit = machine instanceof SplitMachine;
            if (isSplit != split || (isSplit && ((SplitMachine) machine).SplitIsAlt != alt)) {
                continue;
            }
            if (machine.SerialNumber.equalsIgnoreCase(serial)
                    || String.valueOf(MachineStatus.stripFlags(MachineStatus.machineFlags(machine))).equals(serial)) {
                return machine;
            }
        }
        return null;
    }

    /**
     * Turns off the progress notification of a tracked machine. The cycle stays tracked, so the
     * end of the cycle is still reported. The waiting progress work is replaced by a silent one, as
     * it would otherwise post once more from its own data.
     *
     * @return false if the machine is not tracked or the change could not be saved
     */
    public static synchronized boolean stopTracking(Machine106 machine) {
        Entry entry = getEntry(machine);
        if (entry == null) {
            return false;
        }
        entry.silent.setValue(true);
        if (!getPreferences().edit()
                .putString(TRACKED + MachineStatus.cycleProgressMessage(machine), entry.encode())
                .commit()) {
            return false;
        }
        enqueueProgress(entry);
        return true;
    }

    private static void enqueueProgress(Entry entry) {
        Machine106 machine = entry.getMachine();
        NotificationHelper.getWorkManager().enqueueUniqueWork(MachineStatus.cycleProgressMessage(machine), ExistingWorkPolicy.REPLACE,
                MachineCycleProgressWorkerRequest.createWorkRequest(machine, entry.track.getValue(),
                        entry.trackAlt.getValue(), (Date) entry.startDate.getValue(), (Date) entry.startAltDate.getValue(),
                        (Date) entry.triggerDate.getValue(), (Date) entry.triggerAltDate.getValue(), entry.silent.getValue()));
    }

    public static synchronized boolean isTracked(Machine106 machine) {
        return getPreferences().contains(TRACKED + MachineStatus.cycleProgressMessage(machine));
    }

    /**
     * Ends tracking at the end of the cycle and remembers the machine as finished.
     */
    public static synchronized void clearTracked(Machine106 machine) {
        String name = MachineStatus.cycleProgressMessage(machine);
        if (getPreferences().contains(TRACKED + name)) {
            getPreferences().edit().remove(TRACKED + name).putBoolean(FINISHED + name, true).commit();
        }
    }

    /**
     * @return true when the progress notification of the machine has been turned off
     */
    public static synchronized boolean isAltOnly(Machine106 machine) {
        Entry entry = getEntry(machine);
        return entry != null && entry.silent.getValue();
    }

    /**
     * Starts or restarts tracking of one pocket: a split half tracks its own pocket, whatever alt
     * says; a whole machine adds the pocket to the ones already tracked. The progress and complete
     * workers are enqueued in place of any earlier ones for the same entry.
     *
     * @return false if the pocket has no time left or the entry could not be saved
     */
    public static synchronized boolean track(Machine106 machine, boolean alt) {
        boolean isSplit = machine instanceof SplitMachine;
        if (isSplit) {
            alt = ((SplitMachine) machine).SplitIsAlt;
        }
        int seconds = alt ? machine.getAltSecondsRemaining() : machine.getSecondsRemaining();
        if (seconds <= 0) {
            return false;
        }
        Date trigger = new Date(new Date().getTime() + seconds * 1000L);

        Entry entry = getEntry(machine);
        if (entry == null) {
            entry = new Entry();
        }
        entry.machine.setValue(machine);
        if (alt) {
            entry.trackAlt.setValue(true);
            entry.startAltDate.setValue(machine.AltStateDate);
            entry.triggerAltDate.setValue(trigger);
        } else {
            entry.track.setValue(true);
            entry.startDate.setValue(machine.StateDate);
            entry.triggerDate.setValue(trigger);
        }
        if (!getPreferences().edit()
                .putString(TRACKED + MachineStatus.cycleProgressMessage(machine), entry.encode())
                .commit()) {
            return false;
        }

        enqueueProgress(entry);
        NotificationHelper.getWorkManager().enqueueUniqueWork(MachineStatus.cycleCompleteMessage(machine), ExistingWorkPolicy.REPLACE,
                MachineCycleCompleteWorkerRequest.createCompleteWorkRequest(machine, entry.track.getValue(),
                        entry.trackAlt.getValue(), (Date) entry.startDate.getValue(), (Date) entry.startAltDate.getValue(),
                        (Date) entry.triggerDate.getValue(), (Date) entry.triggerAltDate.getValue()));
        return true;
    }

    /**
     * @return true if the pocket of the machine with this serial is tracked, either as a split
     *      half or as a pocket of the whole machine
     */
    public static synchronized boolean isPocketTracked(String serial, boolean alt) {
        for (Object o : getEntries()) {
            Entry entry = (Entry) o;
            Machine106 machine = entry.getMachine();
            if (!machine.SerialNumber.equalsIgnoreCase(serial)) {
                continue;
            }
            if (machine instanceof SplitMachine) {
                if (((SplitMachine) machine).SplitIsAlt == alt) {
                    return true;
                }
            } else if (alt ? entry.trackAlt.getValue() : entry.track.getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the tracked machines as they were when tracking started
     */
    public static synchronized ArrayList getTracked() {
        ArrayList machines = new ArrayList();
        for (Object o : getEntries()) {
            machines.add(((Entry) o).getMachine());
        }
        return machines;
    }

    /**
     * Forgets the machines remembered as finished.
     *
     * @return true if there were any
     */
    public static synchronized boolean takeFinished() {
        SharedPreferences.Editor editor = getPreferences().edit();
        boolean found = false;
        for (String key : getPreferences().getAll().keySet()) {
            if (key.startsWith(FINISHED)) {
                editor.remove(key);
                found = true;
            }
        }
        editor.commit();
        return found;
    }

    /**
     * Ties the tracked set to the signed-in account. When another account is signed in, the
     * pockets tracked for the previous one are dropped with their work and notifications.
     *
     * @return false if there is no account
     */
    public static synchronized boolean bindSession(String sessionKey) {
        if (sessionKey == null) {
            return false;
        }
        String boundKey = getPreferences().getString(SESSION_KEY, null);
        if (boundKey != null && !boundKey.equals(sessionKey)) {
            WorkManager workManager = NotificationHelper.getWorkManager();
            for (Object o : getEntries()) {
                Machine106 machine = ((Entry) o).getMachine();
                workManager.cancelUniqueWork(MachineStatus.cycleProgressMessage(machine));
                workManager.cancelUniqueWork(MachineStatus.cycleCompleteMessage(machine));
                NotificationHelper.getNotificationManager().cancel(MachineStatus.machineFlags(machine));
            }
            getPreferences().edit().clear().commit();
        }
        return getPreferences().edit().putString(SESSION_KEY, sessionKey).commit();
    }
}
