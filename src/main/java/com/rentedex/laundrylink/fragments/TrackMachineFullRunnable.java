package com.rentedex.laundrylink.fragments;

/**
 * Both pockets are busy. It hides the progress and shows the pocket choice dialog.
 */
class TrackMachineFullRunnable implements Runnable {
    final TrackMachineThread thread;

    TrackMachineFullRunnable(final TrackMachineThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (thread.fragment.n0() == null || thread.fragment.n0().isDestroyed())
            return;

        thread.fragment.dismissProgress();
        thread.fragment.showTrackPocketDialog(thread.machine);
    }
}
