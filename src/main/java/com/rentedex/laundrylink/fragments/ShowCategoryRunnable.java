package com.rentedex.laundrylink.fragments;

/**
 * Main-thread half of ShowCategoryThread. It skips the adapter and the callback when the activity
 * is gone.
 */
class ShowCategoryRunnable implements Runnable {
    final ShowCategoryThread thread;

    ShowCategoryRunnable(final ShowCategoryThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (thread.fragment.n0() == null || thread.fragment.n0().isDestroyed())
            return;

        thread.fragment.itemAdapter.F(thread.items, thread.callback);
    }
}
