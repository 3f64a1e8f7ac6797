/*
 * Used when both pockets are running: it hides progress and lets the user pick the pocket in
 * showTrackPocketDialog(), whose buttons start the tracking.
 */
package com.rentedex.laundrylink.fragments;

class TrackMachineFullRunnable implements Runnable {
    final TrackMachineThread thread;

    TrackMachineFullRunnable(final TrackMachineThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (thread.fragment.getActivity() == null || thread.fragment.getActivity().isDestroyed())
            return;

        thread.fragment.dismissProgress();
        thread.fragment.showTrackPocketDialog(thread.machine);
    }
}
