/*
 * Decides on a worker thread which pocket of a machine to track, then finishes with one of the
 * TrackMachine*Runnable classes on the activity. Split machines and machines without alt state
 * have a single pocket to check. For alt-capable machines it first checks for pockets already
 * ready, then for which pockets are running, and asks through a dialog when both are running. Each
 * successful trackPocket() call fires Event(1) to every registered listener before the finishing
 * runnable is posted, and the listeners include the fragment's own handle() reload.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry.ThreadUtils;

import app.laundry2.EventHandler;

import laundry.work.PocketTracker;

import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;

import java.util.ArrayList;

class TrackMachineThread extends Thread {
    /**
     * Both fields are read by the finishing runnables; for example, TrackMachineFullRunnable
     * passes machine to showTrackPocketDialog().
     */
    final FragmentMachines fragment;
    final Machine106 machine;

    TrackMachineThread(final FragmentMachines fragment, final Machine106 machine) {
        this.fragment = fragment;
        this.machine = machine;
    }

    @Override
    public void run() {
        SharedApplication application = SharedApplication.getInstance();

        // For a split machine, SplitIsAlt chooses whether the alt or the main minutes and busy
        // flag are checked. With no minutes left or not busy, nothing is tracked.
        if (machine instanceof SplitMachine) {
            if ((((SplitMachine)machine).SplitIsAlt ? machine.getAltMinutesRemaining() :
                    machine.getMinutesRemaining()) <= 0 ||
                    !(((SplitMachine)machine).SplitIsAlt ? machine.IsAltBusy : machine.IsBusy)) {
                ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineDoneRunnable(this));
                return;
            }

            boolean results = PocketTracker.trackPocket(machine, false);

            if (results) {
                ArrayList listeners = application.getListeners();

                // Each listener's handle() runs on this thread, and the fragment's own handle()
                // waits for its list reload. So the finishing runnable is posted only after every
                // listener has returned.
                for ( Object listener : listeners)
                    ((EventHandler)listener).handle(new EventHandler.Event(1));
            }

            ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineErrorRunnable(this, results));

            return;
        }

        if (!machine.IsAltStatePossible) {
            if (machine.getMinutesRemaining() <= 0 || !machine.IsBusy) {
                ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineAltDoneRunnable(this));
                return;
            }

            boolean results = PocketTracker.trackPocket(machine, false);

            if (results) {
                ArrayList listeners = application.getListeners();

                for ( Object listener : listeners)
                    ((EventHandler)listener).handle(new EventHandler.Event(1));
            }

            ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineAltErrorRunnable(this, results));

            return;
        }

        // A pocket that PocketTracker.isPocketReady() reports as ready is left alone. When both
        // pockets are ready, nothing is tracked.
        boolean topPocketTrackable = PocketTracker.isPocketReady(machine, false);
        boolean altPocketTrackable = PocketTracker.isPocketReady(machine, true);

        if (topPocketTrackable && altPocketTrackable) {
            ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineBothDoneRunnable(this));
            return;
        }

        // Only the main pocket is ready, so the alt pocket is tracked if it is running.
        if (topPocketTrackable) {
            if (machine.getAltMinutesRemaining() <= 0 || !machine.IsAltBusy) {
                ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineAltIdleRunnable(this));
                return;
            }

            boolean results = PocketTracker.trackPocket(machine, true);

            if (results) {
                ArrayList listeners = application.getListeners();

                for ( Object listener : listeners)
                    ((EventHandler)listener).handle(new EventHandler.Event(1));
            }

            ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineAltWarnRunnable(this, results));

            return;
        }

        // Only the alt pocket is ready, so the main pocket is tracked if it is running.
        if (altPocketTrackable) {
            if (machine.getMinutesRemaining() <= 0 || !machine.IsBusy) {
                ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineAltEndRunnable(this));
                return;
            }

            boolean results = PocketTracker.trackPocket(machine, false);

            if (results) {
                ArrayList listeners = application.getListeners();

                for ( Object listener : listeners)
                    ((EventHandler)listener).handle(new EventHandler.Event(1));
            }

            ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineAltBottomRunnable(this, results));

            return;
        }

        // Neither pocket is ready and both are running, so the user chooses in
        // showTrackPocketDialog(). For example, 20 main minutes and 35 alt minutes with both
        // pockets busy lead here.
        if (machine.getMinutesRemaining() > 0 && machine.IsBusy &&
                machine.getAltMinutesRemaining() > 0 && machine.IsAltBusy) {
            ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineFullRunnable(this));
            return;
        }

        if (machine.getMinutesRemaining() > 0 && machine.IsBusy) {
            boolean results = PocketTracker.trackPocket(machine, false);

            if (results) {
                ArrayList listeners = application.getListeners();

                for ( Object listener : listeners)
                    ((EventHandler)listener).handle(new EventHandler.Event(1));
            }

            ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineCompleteRunnable(this, results));

            return;
        }

        // Neither pocket is running, so nothing is tracked. Past this check only the alt pocket
        // runs, and it is tracked below.
        if (machine.getAltMinutesRemaining() <= 0 || !machine.IsAltBusy) {
            ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineIdleRunnable(this));
            return;
        }

        boolean results = PocketTracker.trackPocket(machine, true);

        if (results) {
            ArrayList listeners = application.getListeners();

            for ( Object listener : listeners)
                ((EventHandler)listener).handle(new EventHandler.Event(1));
        }

        ThreadUtils.runOnActivity(fragment.getActivity(), new TrackMachineBottomRunnable(this, results));
    }
}
