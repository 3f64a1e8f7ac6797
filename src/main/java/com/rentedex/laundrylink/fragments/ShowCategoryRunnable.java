/*
 * Main-thread half of ShowCategoryThread: submits the thread's prepared keys to the fragment's
 * adapter with its callback. It does nothing once the activity is gone or destroyed.
 */
package com.rentedex.laundrylink.fragments;

class ShowCategoryRunnable implements Runnable {
    final ShowCategoryThread thread;

    ShowCategoryRunnable(final ShowCategoryThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (thread.fragment.getActivity() == null || thread.fragment.getActivity().isDestroyed())
            return;

        thread.fragment.itemAdapter.submitList(thread.items, thread.callback);
    }
}
