/*
 * Finishes TrackMachineThread when both pockets of an alt-capable machine were already ready, so
 * nothing was tracked. It hides progress and enables rows.
 */
package com.rentedex.laundrylink.fragments;

class TrackMachineBothDoneRunnable implements Runnable {
    final TrackMachineThread thread;

    TrackMachineBothDoneRunnable(final TrackMachineThread thread) {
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
