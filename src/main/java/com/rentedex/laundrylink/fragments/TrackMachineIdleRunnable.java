/*
 * Finishes TrackMachineThread when neither pocket of an alt-capable machine is ready or running,
 * so nothing was tracked. It hides progress and enables rows.
 */
package com.rentedex.laundrylink.fragments;

class TrackMachineIdleRunnable implements Runnable {
    final TrackMachineThread thread;

    TrackMachineIdleRunnable(final TrackMachineThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (thread.fragment.getActivity() == null || thread.fragment.getActivity().isDestroyed())
            return;

        thread.fragment.dismissProgress();
        thread.fragment.refreshItems(true);
    }
}
