/*
 * Static helpers for the signed-in session's machine list: lookup by serial number, group listing,
 * and label search. The most involved part turns a machine's busy flags, threshold checks and
 * minutes remaining into ready, busy and alert values for display. A lock-guarded table of
 * recently remembered machines is pruned to five minutes on every access, and isBlocked uses it to
 * skip the block check for those machines. Four static fields are set by setState or reset and
 * carried across instance-state saves by saveState and restoreState. It also parses
 * comma-separated machine lines and maps RSSI readings to a 0–4 level.
 */
package com.rentedex.laundrylink;

import app.laundry.MachineSplitter;
import app.laundry.MachineTypes;
import app.util.BooleanHolder;
import app.util.CommonUtils;
import app.util.ObjectHolder;

import sync.StateLock;

import laundry.work.MachineBlockCheck;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

public abstract class MachineHelper {

    /**
     * Maps each remembered Machine106 to the Date it was last remembered; read and written only
     * while recentLock is held, through isBlocked and rememberMachine.
     */
    private static final Hashtable recentMachines = new Hashtable();
    private static final StateLock recentLock = new StateLock();
    /**
     * These four fields are shared process-wide; saveState and restoreState move them through a
     * Bundle so they survive recreation of the hosting screen.
     */
    private static boolean needsRefresh = false;
    private static Machine106 trackedMachine = null;
    private static PocketTrack pocketTrack = null;
    private static VendMethod vendMethod = null;

    /**
     * Caller must hold recentLock. If an entry with the same serial (ignoring case) already
     * exists, its key is reused, so one serial keeps a single timestamp instead of gaining a
     * second entry.
     */
    private static void rememberTime(Machine106 machine, Date date) {
        Machine106 m106 = MachineHelper.findRecentMatch(machine);
        if (m106 != null)
            recentMachines.put(m106, date);
        else
            recentMachines.put(machine, date);
    }

    /**
     * Caller must hold recentLock. Survivors are copied into a fresh table rather than removed
     * while iterating the key set; for example, an entry stamped 299 seconds ago stays and one
     * stamped 300 seconds ago is dropped.
     */
    private static void pruneRecent() {
        Hashtable ht = new Hashtable();
        Date dateNow = new Date();
        for (Object o : recentMachines.keySet()) {
            Machine106 m106 = (Machine106) o;
            Date date = (Date) recentMachines.get(m106);
            if (CommonUtils.secondsBetween(date, dateNow) < 300L)
                ht.put(m106, date);
        }
        recentMachines.clear();
        recentMachines.putAll(ht);
    }

    public static boolean containsIgnoreCase(String s1, String s2) {
        return s1.toLowerCase().contains(s2.toLowerCase());
    }

    /**
     * Case-insensitive match against the session's machines; returns the first hit, or null when
     * none matches.
     */
    public static Machine106 findMachineBySerial(String s) {
        SharedApplication sharedApplication = SharedApplication.getInstance();
        ArrayList arrayList = sharedApplication.getUserSession().getMachines();
        for (Object o : arrayList) {
            Machine106 m106 = (Machine106) o;
            if (s.equalsIgnoreCase(m106.SerialNumber))
                return m106;
        }
        return null;
    }

    public static Machine106 findBySerialIn(ArrayList arrayList, String s) {
        for (Object o : arrayList) {
            Machine106 m106 = (Machine106) o;
            if (s.equalsIgnoreCase(m106.SerialNumber))
                return m106;
        }
        return null;
    }

    /**
     * Matches on SerialNumber ignoring case, so a different Machine106 instance for the same
     * serial is found; caller must hold recentLock.
     */
    private static Machine106 findRecentMatch(Machine106 machine) {
        for (Object o : recentMachines.keySet()) {
            Machine106 m106 = (Machine106) o;
            if (m106.SerialNumber.equalsIgnoreCase(machine.SerialNumber))
                return m106;
        }
        return null;
    }

    public static File getReaderLogFile() {
        Context context = SharedApplication.getInstance().getApplicationContext();
        return new File(context.getFilesDir(), "bluetoothreader.log");
    }

    /**
     * The HashSet removes names shared by several machines, so each group name appears once, in no
     * defined order.
     */
    public static ArrayList getGroupNames() {
        SharedApplication sharedApplication = SharedApplication.getInstance();
        HashSet hashSet = new HashSet();
        ArrayList arrayList = sharedApplication.getUserSession().getMachines();
        for (Object o : arrayList) {
            Machine106 m106 = (Machine106) o;
            hashSet.addAll(m106.GroupNameArrayList);
        }
        return new ArrayList(hashSet);
    }

    /**
     * Group names are compared case-sensitively, and a machine is added once for each entry in its
     * group list that equals s.
     */
    public static ArrayList getMachinesInGroup(String s) {
        SharedApplication sharedApplication = SharedApplication.getInstance();
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = sharedApplication.getUserSession().getMachines();
        for (Object o : arrayList2) {
            Machine106 m106 = (Machine106) o;
            for (Object o2 : m106.GroupNameArrayList) {
                if (((String) o2).equals(s)) {
                    arrayList.add(m106);
                }
            }
        }
        return arrayList;
    }

    /**
     * Setup types that MachineTypes reports as VTM are skipped. In split view, each machine with
     * an alternate state is expanded by MachineSplitter and each part is matched on its
     * SplitLabel, so the result can hold SplitMachine entries. An empty s matches every label,
     * because any string contains the empty string.
     */
    public static ArrayList searchMachines(String s) {
        SharedApplication sharedApplication = SharedApplication.getInstance();
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = sharedApplication.getUserSession().getMachines();
        for (Object o : arrayList2) {
            Machine106 m106 = (Machine106) o;
            if(MachineTypes.isVtm(m106.SetupType))
                continue;
            if(!sharedApplication.getUserSession().isSplitMachineView()) {
                if (containsIgnoreCase(m106.Label, s))
                    arrayList.add(m106);
            }
            else {
                if(!m106.IsAltStatePossible) {
                    if (containsIgnoreCase(m106.Label, s))
                        arrayList.add(m106);
                }
                else {
                    ArrayList splitList = MachineSplitter.splitMachine(m106);
                    for(int a=0;a<splitList.size();a++) {
                        SplitMachine m2 = (SplitMachine) splitList.get(a);
                        if(MachineHelper.containsIgnoreCase(m2.SplitLabel, s))
                            arrayList.add(m2);
                    }
                }
            }
        }
        return arrayList;
    }

    public static double getPollIntervalSeconds() {
        return 5.0D;
    }

    public static boolean isRefreshNeeded() {
        return needsRefresh;
    }

    public static Machine106 getTrackedMachine() {
        return trackedMachine;
    }

    public static PocketTrack getPocketTrack() {
        return pocketTrack;
    }

    public static VendMethod getVendMethod() {
        return vendMethod;
    }

    /**
     * Returns false at once for a machine remembered within the last five minutes. Otherwise a
     * machine that vends only over Bluetooth is checked only when Bluetooth vending is enabled,
     * and any other machine only when online vending is enabled; with the relevant mode off the
     * result is false. When checked, the machine counts as blocked when MachineBlockCheck.check
     * returns false.
     */
    public static boolean isBlocked(Machine106 machine) {
        boolean flag = false;
        CommonUtils.lock(recentLock);
        try {
            MachineHelper.pruneRecent();
            if (!recentMachines.containsKey(machine))
                flag = true;
        } finally {
            recentLock.unlock();
        }
        if (!flag)
            return false;
        if (!machine.VendWebService && machine.VendBluetooth) {
            if (!SharedApplication.getInstance().getUserSession().isBluetoothVendEnabled())
                return false;
            flag = MachineBlockCheck.check(machine);
        }
        else if (SharedApplication.getInstance().getUserSession().isOnlineVendEnabled())
            flag = MachineBlockCheck.check(machine);
        else
            return false;
        return !flag;
    }

    /**
     * Pruning first keeps the table from growing with entries older than five minutes before the
     * new timestamp is stored.
     */
    public static void rememberMachine(Machine106 machine, Date date) {
        CommonUtils.lock(recentLock);
        try {
            MachineHelper.pruneRecent();
            MachineHelper.rememberTime(machine, date);
        } finally {
            recentLock.unlock();
        }
    }

    /**
     * All three holders are first reset to true, true and code 0, and only the branches below
     * lower them. Vending disabled in the session forces ready to false at the end, whichever
     * branch ran.
     */
    public static void applyMachineState(Machine106 machine, BooleanHolder readyHolder, BooleanHolder busyHolder, ObjectHolder alertHolder) {
        SharedApplication sharedApplication = SharedApplication.getInstance();
        String setupType = null;
        boolean altPossible = machine.IsAltStatePossible;
        boolean stateOver = machine.isStateOverThreshold();
        boolean isBusy = machine.IsBusy;
        boolean stateUnder = machine.isStateUnderThreshold();
        int minutesRemaining = 0;
        setupType = machine.SetupType;
        minutesRemaining = machine.getMinutesRemaining();
        readyHolder.setValue(true);
        busyHolder.setValue(true);
        alertHolder.setValue(new AlertCode(0));
        boolean isSplit = machine instanceof SplitMachine;
        // A split part is judged as a single-state machine, using the alternate readings when it
        // represents the alternate side, so it never takes the combined alternate branch below.
        if (isSplit) {
            SplitMachine splitMachine = (SplitMachine) machine;
            setupType = splitMachine.SplitSetupType;
            if (splitMachine.SplitIsAlt) {
                stateOver = machine.isAltOverThreshold();
                isBusy = machine.IsAltBusy;
                stateUnder = machine.isAltUnderThreshold();
                minutesRemaining = machine.getAltMinutesRemaining();
            }
            altPossible = false;
        }
        if (!altPossible) {
            if (stateOver || isBlocked(machine)) {
                busyHolder.setValue(false);
            } else if (!isBusy || !stateUnder) {
                busyHolder.setValue(false);
            } else {
                if (MachineTypes.isDryer(setupType))
                    alertHolder.setValue(new AlertCode(2));
                // Example: 0 minutes left marks the machine not busy; a Bluetooth machine also
                // gets code 1. Exactly 1 minute also marks it not busy. At 12 minutes a Bluetooth
                // machine keeps busy, and a washer is marked not ready when early vend is not
                // allowed.
                if (minutesRemaining <= 0) {
                    if (machine.VendBluetooth)
                        alertHolder.setValue(new AlertCode(1));
                    busyHolder.setValue(false);
                } else if (minutesRemaining == 1) {
                    busyHolder.setValue(false);
                } else if (machine.VendBluetooth && minutesRemaining < 30) {
                    if (isSplit)
                        alertHolder.setValue(new AlertCode(1));
                    if (MachineTypes.isWasher(setupType) && !sharedApplication.getUserSession().isEarlyVendAllowed())
                        readyHolder.setValue(false);
                }
            }
        } else {
            // Both sides must be over threshold to skip straight to not busy, and both sides must
            // be idle or at/over threshold for the next branch.
            if ((machine.isStateOverThreshold() && machine.isAltOverThreshold()) || isBlocked(machine)) {
                busyHolder.setValue(false);
            } else if ((!machine.IsBusy || !machine.isStateUnderThreshold()) && (!machine.IsAltBusy || !machine.isAltUnderThreshold())) {
                busyHolder.setValue(false);
            } else {
                if (MachineTypes.isDryer(machine.SetupType) && machine.IsBusy && machine.isStateUnderThreshold() && machine.IsAltBusy && machine.isAltUnderThreshold())
                    alertHolder.setValue(new AlertCode(2));
                if (machine.getMinutesRemaining() <= 0 && machine.getAltMinutesRemaining() <= 0) {
                    if (machine.VendBluetooth)
                        alertHolder.setValue(new AlertCode(1));
                    busyHolder.setValue(false);
                } else {
                    // Uses the larger positive remaining time among the busy sides; for example,
                    // main 12 and alternate 25 give 25, so under 30 a Bluetooth machine gets code
                    // 1.
                    int totalMinutes = 0;
                    if (machine.IsBusy && machine.getMinutesRemaining() > 0)
                        totalMinutes = machine.getMinutesRemaining();
                    if (machine.IsAltBusy && machine.getAltMinutesRemaining() > 0 && totalMinutes < machine.getAltMinutesRemaining())
                        totalMinutes = machine.getAltMinutesRemaining();
                    if (totalMinutes == 1) {
                        busyHolder.setValue(false);
                    } else {
                        if (machine.VendBluetooth && totalMinutes < 30) {
                            alertHolder.setValue(new AlertCode(1));
                            if (MachineTypes.isWasher(machine.SetupType) && !sharedApplication.getUserSession().isEarlyVendAllowed())
                                readyHolder.setValue(false);
                        }
                    }
                }
                // Ready is cleared only when neither side reports ready to vend.
                if (!machine.IsReadyToVend && !machine.IsAltReadyToVend)
                    readyHolder.setValue(false);
            }
        }
        if (sharedApplication.getUserSession().isVendingDisabled())
            readyHolder.setValue(false);
    }

    /**
     * Newlines are treated as field separators. Example: "Washer 3,W,Busy 12" yields label "Washer
     * 3", setup type "W", state "Busy" and time "12". Holders whose field is missing or empty, or
     * all of them when line is null, are left unchanged.
     */
    public static void parseMachineLine(String line, ObjectHolder labelHolder, ObjectHolder setupTypeHolder, ObjectHolder stateHolder, ObjectHolder timeHolder) {
        if (line != null) {
            line = line.replace("\n", ",");
            String[] arr = line.trim().split(",");
            if (arr.length > 0 && !TextUtils.isEmpty(arr[0]))
                labelHolder.setValue(arr[0].trim());
            if (arr.length > 1 && !TextUtils.isEmpty(arr[1]))
                setupTypeHolder.setValue(arr[1].trim());
            if (arr.length > 2 && !TextUtils.isEmpty(arr[2])) {
                arr = arr[2].trim().split(" +");
                if (arr.length > 0)
                    stateHolder.setValue(arr[0]);
                if (arr.length > 1)
                    timeHolder.setValue(arr[1]);
            }
        }
    }

    /**
     * The split key, when present, overrides the plain tracked machine. When a pocket track or
     * vend method key is absent, the current static value is kept rather than cleared.
     */
    public static void restoreState(Bundle bundle) {
        if (bundle != null) {
            needsRefresh = bundle.getBoolean("UtilityNeedsRefresh", false);
            trackedMachine = CommonUtils.getParcelableCompat(bundle, "UtilityMachineTrack", Machine106.class);
            SplitMachine splitMachine = CommonUtils.getParcelableCompat(bundle, "UtilitySplitMachineTrack", SplitMachine.class);
            if (splitMachine != null)
                trackedMachine = splitMachine;
            if (bundle.containsKey("UtilityPocketTrack")) {
                int i = bundle.getInt("UtilityPocketTrack");
                pocketTrack = new PocketTrack(i);
            }
            if (bundle.containsKey("UtilityVendMethod")) {
                int i = bundle.getInt("UtilityVendMethod");
                vendMethod = new VendMethod(i);
            }
        }
    }

    /**
     * A split machine is written under both keys so that restoreState can recover its subtype. The
     * pocket track and vend method are written only when non-null.
     */
    public static void saveState(Bundle bundle) {
        bundle.putBoolean("UtilityNeedsRefresh", needsRefresh);
        bundle.putParcelable("UtilityMachineTrack", trackedMachine);
        if (trackedMachine instanceof SplitMachine)
            bundle.putParcelable("UtilitySplitMachineTrack", trackedMachine);
        else
            bundle.putParcelable("UtilitySplitMachineTrack", null);
        if (pocketTrack != null)
            bundle.putInt("UtilityPocketTrack", pocketTrack.value);
        if (vendMethod != null)
            bundle.putInt("UtilityVendMethod", vendMethod.value);
    }

    public static void reset(boolean b) {
        needsRefresh = b;
        trackedMachine = null;
        pocketTrack = null;
        vendMethod = null;
    }

    public static void setState(boolean b, Machine106 machine, PocketTrack pockettrack, VendMethod vendmethod) {
        needsRefresh = b;
        trackedMachine = machine;
        pocketTrack = pockettrack;
        vendMethod = vendmethod;
    }

    /**
     * Non-negative readings give 0. Example: -1 gives 4, -57 gives 3, -60 gives 2, -80 gives 1,
     * and -90 gives 0.
     */
    public static int signalStrengthLevel(int rssi) {
        if (rssi >= 0) {
            return 0;
        } else {
            if (rssi >= -1) {
                return 4;
            } else if (rssi >= -57) {
                return 3;
            } else if (rssi >= -67) {
                return 2;
            } else if (rssi >= -87) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public static class AlertCode {

        public final int code;

        public AlertCode(int i) {
            code = i;
        }
    }

    public static class PocketTrack {

        public final int value;

        public PocketTrack(int i) {
            value = i;
        }
    }

    public static class VendMethod {

        public final int value;

        public VendMethod(int i) {
            value = i;
        }
    }

}
