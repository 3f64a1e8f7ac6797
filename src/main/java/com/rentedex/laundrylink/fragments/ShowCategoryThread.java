/*
 * Background half of showing one category's machines. It fills the fragment's filteredItems from
 * the category, turns each entry into a MachineSortKey in the shared results list, and then hands
 * off to ShowCategoryRunnable on the activity.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry.ThreadUtils;
import app.laundry.MachineEntry;
import app.laundry.MachineGroup;
import app.laundry.MachineSortKey;

import java.util.ArrayList;

class ShowCategoryThread extends Thread {
    final FragmentMachines fragment;
    final MachineGroup category;
    final ArrayList items;
    final Runnable callback;

    ShowCategoryThread(
        final FragmentMachines fragment, final String name,
        final MachineGroup container, final ArrayList results, final Runnable callback
    ) {
        super(name);

        this.fragment = fragment;
        this.category = container;
        this.items = results;
        this.callback = callback;
    }

    @Override
    public void run() {
        // filteredItems is set here in the same order as items, because a tap looks up the entry
        // at the tapped row's position.
        fragment.filteredItems = fragment.filterCategory(category, "");

        for (Object item : fragment.filteredItems) {
            MachineEntry entry = (MachineEntry)item;

            items.add(new MachineSortKey(entry.getMachine(), entry.isEnabled()));
        }

        ThreadUtils.runOnActivity(fragment.getActivity(), new ShowCategoryRunnable(this));
    }
}
