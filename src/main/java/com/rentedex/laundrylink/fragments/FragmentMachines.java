/*
 * Shows the session's laundry machines in a RecyclerView, either as category rows or as machine
 * rows narrowed by a search query, and opens a machine's details on tap. Each reload builds sort
 * keys on a worker thread in buildFilteredItems() and submits them to the adapter from the main
 * thread in loadMachines(). A tap maps the row position to the same index in categories or
 * filteredItems, so those lists must stay in adapter order. Choices made in the details dialog
 * come back through dispatch(), close() and update(). close() starts pocket tracking through
 * machinesState, which each onResume() run moves on.
 */
package com.rentedex.laundrylink.fragments;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.OnItemActivatedListener;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;

import app.util.BooleanHolder;
import app.util.BooleanLatch;
import app.util.CommonUtils;
import app.util.ObjectHolder;
import app.util.StringHolder;

import app.laundry.MachineClassifier;
import app.laundry.MachineEntry;
import app.laundry.MachineGroup;
import app.laundry.MachineSortKey;
import app.laundry.MachineSplitter;
import app.laundry.MachineTypes;
import app.laundry.NamedOrderKey;
import app.laundry.NotificationMediator;
import app.laundry.OrderKey;
import app.laundry.RecyclerLongPressFix;
import app.laundry.SafeCalls;
import app.laundry.ThreadUtils;
import app.laundry.GlideHelper;

import app.laundry2.Checkable;
import app.laundry2.EventHandler;
import app.laundry2.Flushable;
import app.laundry2.Lifecycle;
import app.laundry2.MachineController;
import app.laundry2.Notifier;
import app.laundry2.Stoppable;

import app.machine.ui.VendMachineDialogFragment;

import laundry.work.PocketTracker;

import h2.KeyProvider;
import a2.DetailsLookup;

import b2.MachineItemListAdapter;

import machine.menu.MachineItemView;

import T1.LabelOrder;
import T1.MachineOrder;
import T1.PinnedMachineOrder;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as an application listener in onViewCreated() and removed in onDestroyView(). Between
 * those two calls, handle() may be called on other threads, such as the tracking threads after a
 * pocket is tracked.
 */
public class FragmentMachines extends BaseFragment
    implements Checkable, Lifecycle, EventHandler, MachineController, Notifier, SearchView.OnQueryTextListener,
    View.OnFocusChangeListener {
    /**
     * One step of the tracking flow driven by close() and advanceTrackingState(). Each transition
     * replaces the instance. The raw int is what goes into saved state, so toString() prints any
     * value it does not know as a plain number.
     */
    private static class MachinesState {
        private static final int RUNNING = 1;
        private static final int EXECUTING_NOTIFICATION_MEDIATOR = 2;

        private static final int TRACK_MACHINE = 3;

        private static final int FINISHED = 4;

        @Override
        public String toString() {
            return switch (state) {
                case RUNNING -> "RUNNING";
                case EXECUTING_NOTIFICATION_MEDIATOR -> "EXECUTING_NOTIFICATION_MEDIATOR";
                case TRACK_MACHINE -> "TRACK_MACHINE";
                case FINISHED -> "FINISHED";
                default -> String.format(Locale.US, "%d", state);
            };
        }

        private final int state;

        private MachinesState(final int state) {
            this.state = state;
        }
    }

    /**
     * RUNNING means no tracking is pending, so advanceTrackingState() does nothing until close()
     * moves the state on.
     */
    private MachinesState machinesState = new MachinesState(MachinesState.RUNNING);
    /**
     * Only the first onResume() run of a view loads the list; later runs only advance the tracking
     * state.
     */
    private boolean initialSearchPending = true;

    /**
     * View references are set in onViewCreated(), fetched again in onViewStateRestored() after a
     * restore, and nulled in onDestroyView(). Code that runs later from a worker thread checks
     * them or the activity first.
     */
    private RecyclerView machineList = null;

    private SearchView searchView = null;

    private LinearLayout emptyView = null;

    private SwipeRefreshLayout swipeRefresh = null;

    /**
     * Package-private so that ShowCategoryRunnable can submit a category's keys to it.
     */
    MachineItemListAdapter itemAdapter = null;

    private RecyclerView.LayoutManager layoutManager = null;

    /**
     * Group list rebuilt in place by buildCategories(). While category rows are shown, index i is
     * the group behind adapter position i.
     */
    private ArrayList categories = null;

    /**
     * MachineEntry list behind the machine rows, in the same order as the submitted keys. It is
     * written on worker threads by buildFilteredItems() and ShowCategoryThread, and read when a
     * row is tapped.
     */
    ArrayList filteredItems = null;

    /**
     * Group whose machines are listed when showingCategories is false. When it is null in that
     * mode, buildFilteredItems() searches all machines instead. It is saved and restored as a
     * Parcelable.
     */
    private MachineGroup selectedCategory = null;
    /**
     * True when buildCategories() last produced the group from getUniqueMachines(). It is kept in
     * saved state.
     */
    private boolean showInProgressCategory = false;

    /**
     * True lists one row per group. False lists machine rows, either those of selectedCategory or
     * those of a search.
     */
    private boolean showingCategories = true;

    /**
     * suppressQueryChange makes onQueryTextChange() ignore a setQuery() made by this class.
     * restoringQuery makes it refresh at once instead of through the delayed search.
     */
    private boolean suppressQueryChange = false;
    private boolean restoringQuery = false;

    /**
     * The delayed search set up by scheduleSearch(). It is null when no search is pending.
     */
    private Timer refreshTimer;

    /**
     * Last focus state of the search field. onFocusChange() reloads only on a change from
     * unfocused to focused, and refreshMachineList() leaves category mode while this is true.
     */
    private boolean searchFocused = false;

    /**
     * Created in onViewCreated() and released in onDestroyView(). advanceTrackingState() asks it
     * whether it still wants to request notifications before tracking starts.
     */
    private NotificationMediator notificationMediator;
    /**
     * Machine handed to close(). It is kept across state saves so that tracking can go on once the
     * mediator is done.
     */
    private Machine106 trackedMachine;

    /**
     * Held only so the clear methods can take back the machine and listener handed to each dialog.
     */
    private VendMachineDialogFragment machineDetailsDialog = null;
    private RequestServiceDialogFragment requestServiceDialog = null;

    /**
     * Set in onRefreshBegin() and cleared in onRefreshEnd(). While it is true, row taps are ignored.
     */
    private boolean paused = false;


    /**
     * Unwraps each MachineEntry to its machine, keeping the order. buildFilteredItems() passes the
     * result to MachineClassifier.machineMode().
     */
    private ArrayList getMachinesFromItems(final ArrayList entries) {
        ArrayList result = new ArrayList();

        for ( Object entry : entries )
            result.add(((MachineEntry)entry).getMachine());

        return result;
    }

    /**
     * Runs on a worker thread from loadMachines() and returns the sort keys for the adapter.
     * buildCategories() replaces every group object, so the previous selection has to be found
     * again among the new groups. Reloads that overlap (a search and an event) take turns here,
     * since both rebuild the same lists.
     */
    private synchronized ArrayList buildFilteredItems(final String filter) {
        // Taken before buildCategories(), whose groups are all new objects. The loop below sets
        // selectedCategory to the matching new group, or leaves it null when none matches.
        MachineGroup previouslySelectedCategory = selectedCategory;
        ArrayList result = new ArrayList();

        buildCategories();

        if (previouslySelectedCategory != null) {
            selectedCategory = null;

            for (int i = 0; i < categories.size(); i++) {
                MachineGroup current = (MachineGroup)categories.get(i);

                // Groups match on type code. Code 4 is used both by the all-machines group and by
                // every state group, so those must also match by name. Names carry a count: a
                // state group labelled "Floor 2 (5)" no longer matches once it becomes "Floor 2
                // (6)", and the selection is lost.
                if (current.getType().code == previouslySelectedCategory.getType().code) {
                    if (previouslySelectedCategory.getType().code != 4) {
                        selectedCategory = current;
                        break;
                    } else if (previouslySelectedCategory.getName().equals(current.getName())) {
                        selectedCategory = current;
                        break;
                    }
                }
            }
        }

        if (showingCategories) {
            // Category rows: filteredItems is emptied because no machine row is shown, and each
            // group gives one NamedOrderKey.
            if (TextUtils.isEmpty(filter)) {
                if (filteredItems != null)
                    filteredItems.clear();

                for (int i = 0; i < categories.size(); i++) {
                    MachineGroup category = (MachineGroup)categories.get(i);

                    // The key takes the group's name, the mode MachineClassifier computes from its
                    // machines, and a flag. The flag is true only for the code 0 group built from
                    // getUniqueMachines().
                    result.add(
                        new NamedOrderKey(
                            category.getName(), MachineClassifier.machineMode(getMachinesFromItems(category.getEntries())),
                            category.getType().code == 0));
                }
            } else {
                // A query typed while showingCategories is still true lists matching machines
                // instead of groups, without leaving category mode.
                filteredItems = searchMachines(filter);

                for ( Object entry : filteredItems ) {
                    MachineEntry machine = (MachineEntry)entry;

                    result.add(new MachineSortKey(machine.getMachine(), machine.isEnabled()));
                }
            }
        } else if (selectedCategory != null) {
            // Inside a category, only its entries whose Label contains the filter are listed.
            filteredItems = filterCategory(selectedCategory, filter);

            for ( Object entry : filteredItems ) {
                MachineEntry machine = (MachineEntry)entry;

                result.add(new MachineSortKey(machine.getMachine(), machine.isEnabled()));
            }
        } else {
            // With no category chosen, this is a search across the whole session. An empty filter
            // lists every machine from getAllMachines().
            filteredItems = searchMachines(filter);

            for ( Object entry : filteredItems ) {
                MachineEntry machine = (MachineEntry)entry;

                result.add(new MachineSortKey(machine.getMachine(), machine.isEnabled()));
            }
        }

        return result;
    }

    /**
     * Wraps each machine in a MachineEntry built with MachineHelper.isBlocked(machine), keeping
     * the input order.
     */
    private ArrayList wrapMachines(final ArrayList machines) {
        ArrayList result = new ArrayList(machines.size());

        for ( Object entry : machines ) {
            Machine106 machine = (Machine106)entry;

            result.add(new MachineEntry(MachineHelper.isBlocked(machine), machine));
        }

        return result;
    }

    /**
     * Builds one group with type code 4 for each name from MachineHelper.getGroupNames(), with the
     * names sorted by LabelOrder. With alt state enabled, alt-capable machines are replaced by
     * their MachineSplitter parts, so the label counts parts. For example, a group "Basement"
     * holding one plain machine and one machine split into two parts is labelled "Basement (3)".
     */
    private ArrayList buildStateCategories() {
        SharedApplication application = SharedApplication.getInstance();
        ArrayList stateNames = MachineHelper.getGroupNames();
        ArrayList result = new ArrayList();

        stateNames.sort(new LabelOrder());

        for ( Object entry : stateNames) {
            String name = (String)entry;
            ArrayList machines;

            if (!application.getUserSession().isAltStateEnabled()) {
                machines = MachineHelper.getMachinesInGroup(name);
            } else {
                machines = new ArrayList();

                ArrayList machinesInGroup = MachineHelper.getMachinesInGroup(name);

                for ( Object groupEntry : machinesInGroup) {
                    Machine106 machine = (Machine106)groupEntry;

                    if (!machine.IsAltStatePossible) {
                        machines.add(machine);
                    } else {
                        if (!application.getUserSession().isAltStateEnabled()) {
                            machines.add(machine);
                        } else {
                            machines.addAll(MachineSplitter.splitMachine(machine));
                        }
                    }
                }
            }

            // Sorted before wrapping, so the group's entries follow the session's sort setting.
            sortMachines(machines);

            String label = String.format(Locale.US, "%s (%d)", name, machines.size());

            result.add(new MachineGroup(label, new MachineGroup.GroupType(4), wrapMachines(machines)));
        }

        return result;
    }

    /**
     * Collects the washers from the session. With alt state enabled, it also adds each part of a
     * washer-dryer whose SplitSetupType is a washer. When the application instance is null, the
     * result is an empty list.
     */
    private ArrayList getSetupMachines() {
        SharedApplication application = SharedApplication.getInstance();
        ArrayList setupMachines = new ArrayList();

        if (application != null) {
            ArrayList machines = application.getUserSession().getMachines();

            for ( Object entry : machines) {
                Machine106 machine = (Machine106)entry;

                if (MachineTypes.isWasher(machine.SetupType))
                    setupMachines.add(machine);

                if (MachineTypes.isWasherDryer(machine.SetupType) && application.getUserSession().isAltStateEnabled()) {
                    ArrayList splitMachines = MachineSplitter.splitMachine(machine);

                    for ( Object splitEntry : splitMachines) {
                        Machine106 splitMachine = (Machine106)splitEntry;

                        if (MachineTypes.isWasher(((SplitMachine)splitMachine).SplitSetupType))
                            setupMachines.add(splitMachine);
                    }
                }
            }
        }

        sortMachines(setupMachines);

        return setupMachines;
    }

    private void clearSearchFocus() {
        if (searchView != null)
            searchView.clearFocus();
    }

    /**
     * Takes back the machine and presenter given to the details dialog in showMachineDetails().
     * Each way out of that dialog (open, dispatch, close, update) calls this first.
     */
    private void clearMachineDetailsDialog() {
        if (machineDetailsDialog != null) {
            machineDetailsDialog.setMachine(null);
            machineDetailsDialog.setVendPresenter(null);
        }

        machineDetailsDialog = null;
    }

    /**
     * Does the same for the request-service dialog; dismiss() calls it.
     */
    private void clearRequestServiceDialog() {
        if (requestServiceDialog != null) {
            requestServiceDialog.setMachine(null);
            requestServiceDialog.setSelectionListener(null);
        }

        requestServiceDialog = null;
    }

    /**
     * The search field does not save its own text. The query is saved under "SearchQuery" and set
     * back in onViewStateRestored() with reloads suppressed.
     */
    private void disableSaveState(final ViewGroup view) {
        AutoCompleteTextView textView = findAutoCompleteText(view);

        if (textView != null)
            textView.setSaveEnabled(false);
    }

    /**
     * Package-private for the TrackMachine*Runnable classes. They show it when tracking a machine
     * without alt state, or a split machine, did not start.
     */
    final void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.error_mechine_trackable);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);

        builder.show();
    }

    /**
     * Shown by the pocket dialog's handlers and by the other tracking runnables when tracking did
     * not start.
     */
    final void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setTitle(R.string.info);
        builder.setMessage(R.string.message_pocket_tracking_failure);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);

        builder.show();
    }

    /**
     * Offered when both pockets are running, and each button tracks on its own thread. The
     * positive button tracks both pockets, the negative one the alt pocket (true) and the neutral
     * one the main pocket (false). Every thread ends the same way on the main thread: progress is
     * hidden, rows are enabled, the menu is refreshed, and a warning is shown when tracking
     * failed.
     */
    final void showTrackPocketDialog(final Machine106 machine) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        SharedApplication application = SharedApplication.getInstance();

        builder.setTitle(R.string.label_pocket_tracking_title);
        builder.setMessage(R.string.message_pocket_tracking);

        // The both-pockets label shows the larger remaining time; for example, 12 main minutes and
        // 30 alt minutes give 30.
        builder.setPositiveButton(
            getString(R.string.label_pocket_both, machine.getMinutesRemaining() > machine.getAltMinutesRemaining() ?
               machine.getMinutesRemaining() : machine.getAltMinutesRemaining()),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // && stops after a failed main pocket, so the alt pocket is tried only
                        // when the first succeeds. The result is true only when both succeed.
                        boolean results = PocketTracker.trackPocket(machine, false) &&
                            PocketTracker.trackPocket(machine, true);

                        if (results) {
                            // The listeners include this fragment, so its handle() reloads the
                            // list on this worker thread before the finishing step is posted.
                            ArrayList listeners = application.getListeners();

                            for ( Object listener : listeners)
                                ((EventHandler)listener).handle(new EventHandler.Event(1));
                        }

                        ThreadUtils.runOnActivity(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !getActivity().isDestroyed()) {
                                    dismissProgress();
                                    refreshItems(true);
                                    getActivity().invalidateOptionsMenu();

                                    if (!results)
                                        showWarningDialog();
                                }
                            }
                        });
                    }
                };

                // Progress is shown before start(), so the thread's dismissProgress() always comes
                // after it.
                showProgress();

                thread.setName("Track Both Pockets Thread");
                thread.start();
            }
        });

        builder.setNegativeButton(
            getString(R.string.label_pocket_higher, machine.getAltMinutesRemaining()),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        boolean results = PocketTracker.trackPocket(machine, true);

                        if (results) {
                            ArrayList listeners = application.getListeners();

                            for ( Object listener : listeners)
                                ((EventHandler)listener).handle(new EventHandler.Event(1));
                        }

                        ThreadUtils.runOnActivity(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !getActivity().isDestroyed()) {
                                    dismissProgress();
                                    refreshItems(true);
                                    getActivity().invalidateOptionsMenu();

                                    if (!results)
                                        showWarningDialog();
                                }
                            }
                        });
                    }
                };

                showProgress();

                thread.setName("Track Top Pocket Thread");
                thread.start();
            }
        });

        builder.setNeutralButton(
            getString(R.string.label_pocket_lower, machine.getMinutesRemaining()),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        boolean results = PocketTracker.trackPocket(machine, false);

                        if (results) {
                            ArrayList listeners = application.getListeners();

                            for ( Object listener : listeners)
                                ((EventHandler)listener).handle(new EventHandler.Event(1));
                        }

                        ThreadUtils.runOnActivity(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !getActivity().isDestroyed()) {
                                    dismissProgress();
                                    refreshItems(true);
                                    getActivity().invalidateOptionsMenu();

                                    if (!results)
                                        showWarningDialog();
                                }
                            }
                        });
                    }
                };

                showProgress();

                thread.setName("Track Bottom Pocket Thread");
                thread.start();
            }
        });

        builder.setCancelable(true);

        builder.create().show();
    }

    /**
     * The machine goes under "Machine", and again under "SplitMachine" only when it is a
     * SplitMachine; otherwise that key holds null. The status code goes in as an int.
     */
    private void navigateToMachine(final Machine106 machine, final MachineHelper.AlertCode status) {
        NavController navController = NavHostFragment.findNavController(this);
        Bundle arguments = new Bundle();

        arguments.putParcelable("Machine", machine);

        if (machine instanceof SplitMachine)
            arguments.putParcelable("SplitMachine", machine);
        else
            arguments.putParcelable("SplitMachine", null);

        arguments.putInt("VendMachineStatus", status.code);

        SafeCalls.navigateSafely(navController, R.id.nav_activity_laundry, arguments, null);
    }

    /**
     * Used on the SearchView to reach its text field. A null result means the walk found none, and
     * both callers then skip their change.
     */
    private AutoCompleteTextView findAutoCompleteText(final ViewGroup iterateMe) {
        for (int i = 0; i < iterateMe.getChildCount(); i++) {
            View element = iterateMe.getChildAt(i);

            if (element instanceof AutoCompleteTextView) {
                return (AutoCompleteTextView)element;
            } else if (element instanceof ViewGroup) {
                return findAutoCompleteText((ViewGroup)element);
            }
        }

        return null;
    }

    /**
     * The close button's id is looked up by its platform resource name at runtime. Callers check
     * the result for null.
     */
    private ImageView findSearchCloseButton() {
        int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        return searchView.findViewById(closeButtonId);
    }

    /**
     * Tracking waits in EXECUTING_NOTIFICATION_MEDIATOR while the mediator still wants to ask for
     * notifications, and is retried on each onResume() run. The state is set to RUNNING before
     * trackMachine() so a later call cannot start the same tracking twice.
     */
    private void advanceTrackingState() {
        if (machinesState.state == MachinesState.EXECUTING_NOTIFICATION_MEDIATOR) {
            if (notificationMediator.shouldRequestNotifications())
                return;

            // Trace from close(): the state becomes EXECUTING_NOTIFICATION_MEDIATOR. If the
            // mediator no longer wants to ask, the state moves to TRACK_MACHINE here and to
            // RUNNING just below, and tracking starts in the same call.
            machinesState = new MachinesState(MachinesState.TRACK_MACHINE);
        }

        if (machinesState.state == MachinesState.TRACK_MACHINE) {
            machinesState = new MachinesState(MachinesState.RUNNING);

            trackMachine(trackedMachine);
        }
    }

    /**
     * True when the alt pocket is over its threshold or the machine is blocked. It is also true
     * when the pocket is busy and under its threshold and either has minutes left, has
     * VendBluetooth false, or is online with AltMinutesRemaining at zero. getIdleMachines() keeps
     * the machines for which this is false.
     */
    private boolean isAltPocketIdle(final Machine106 machine) {
        return machine.isAltOverThreshold() || MachineHelper.isBlocked(machine) ||
            (machine.IsAltBusy && machine.isAltUnderThreshold() && (machine.getAltMinutesRemaining() > 0 ||
                (!machine.VendBluetooth || (machine.IsOnline && machine.AltMinutesRemaining == 0))));
    }

    /**
     * The same test for the main pocket, using IsBusy, the state thresholds and MinutesRemaining.
     */
    private boolean isPocketIdle(final Machine106 machine) {
        return machine.isStateOverThreshold() || MachineHelper.isBlocked(machine) ||
            (machine.IsBusy & machine.isStateUnderThreshold() && (machine.getMinutesRemaining() > 0 ||
                (!machine.VendBluetooth || (machine.IsOnline && machine.MinutesRemaining == 0))));
    }

    /**
     * Timer.cancel() drops any task not yet run. Nulling the field marks that no search is
     * pending.
     */
    private void cancelSearchTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Reads the query on the main thread, adjusts the mode, then reloads. In category mode,
     * focusing the search field switches to machine rows with no selected category, so
     * buildFilteredItems() searches everything. Losing focus with an empty query goes back to
     * category rows.
     */
    private void refreshMachineList() {
        SharedApplication application = SharedApplication.getInstance();
        String filter = searchView.getQuery().toString();

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isDestroyed())
                    dismissProgress();
            }
        };

        if (application.getUserSession().isCategoryMode()) {
            if (searchFocused) {
                if (showingCategories) {
                    showingCategories = false;
                    selectedCategory = null;
                }
            } else if (!showingCategories && TextUtils.isEmpty(filter)) {
                showingCategories = true;
                selectedCategory = null;
            }
        }

        showProgress();

        loadMachines(callback, filter);
    }

    /**
     * Builds the keys on a worker thread, then submits them to the adapter from the main thread.
     * The callback runs on each shown path, including when the view or activity is gone, which
     * handle() needs in order to return.
     */
    private void loadMachines(final Runnable callback, final String filter) {
        Thread thread = new Thread("Refresh Machine Item List Machines Fragment Thread") {
            @Override
            public void run() {
                ArrayList items = buildFilteredItems(filter);

                // Posted to the main thread rather than to the activity, which may be gone by now.
                ThreadUtils.postAndWait(new Runnable() {
                    @Override
                    public void run() {
                        Runnable internalCallback = new Runnable() {
                            @Override
                            public void run() {
                                // Runs as the submitList() callback, so either the list or the
                                // empty view is chosen from the item count after submission.
                                if (itemAdapter != null && itemAdapter.getItemCount() > 0) {
                                    if (machineList != null)
                                        machineList.setVisibility(View.VISIBLE);

                                    if (emptyView != null)
                                        emptyView.setVisibility(View.GONE);
                                } else {
                                    if (machineList != null)
                                        machineList.setVisibility(View.GONE);

                                    if (emptyView != null)
                                        emptyView.setVisibility(View.VISIBLE);
                                }

                                if (callback != null)
                                    callback.run();
                            }
                        };

                        // The activity or the view is gone, so the adapter is skipped but the
                        // callback still runs. This keeps handle() from waiting forever.
                        if (getActivity() == null || getActivity().isDestroyed() || itemAdapter == null) {
                            if (callback != null)
                                callback.run();

                            return;
                        }

                        itemAdapter.submitList(items, internalCallback);
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Without the request-dialog setting, service is requested remotely on a worker thread and the
     * outcome is shown as a toast. With it, a RequestServiceDialogFragment is shown with this
     * fragment as its selection listener.
     */
    private void requestService(final Machine106 machine) {
        SharedApplication application = SharedApplication.getInstance();

        if (!application.getUserSession().usesRequestDialog()) {
            showProgressWithMessage(R.string.message_requesting_service);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    boolean results = application.getUserSession().requestServiceRemotely(machine);

                    ThreadUtils.runOnActivity(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null || getActivity().isDestroyed())
                                return;

                            String message;

                            dismissProgress();

                            if (results) {
                                message = getString(R.string.notify_success);
                            } else {
                                message = getString(R.string.notify_failure);
                            }

                            Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();

                            // Rows were disabled when the details dialog opened; this enables them
                            // again.
                            refreshItems(true);

                        }
                    });
                }
            };

            thread.setName("Request Service Thread");
            thread.start();
        } else {
            if (getActivity() == null)
                return;

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            requestServiceDialog = new RequestServiceDialogFragment();

            requestServiceDialog.setSelectionListener(this);
            requestServiceDialog.setMachine(machine);
            requestServiceDialog.show(fragmentManager, "DialogFragmentRequestService");
        }
    }

    /**
     * Sets the visible flag on each MachineSortKey in the adapter's current list, then rebinds
     * only the rows that have a view holder at that moment. The keys are changed in place, so no
     * new list is submitted, and group rows are left as they are. false is used while the details
     * dialog is open or a refresh runs.
     */
    final void refreshItems(final boolean enabled) {
        if (itemAdapter != null) {
            List keys = itemAdapter.getCurrentList();

            for (int i = 0; i < keys.size(); i++) {
                OrderKey key = ( OrderKey)keys.get(i);

                if (key instanceof MachineSortKey) {
                    MachineSortKey machine = (MachineSortKey)key;
                    RecyclerView.ViewHolder itemHolder;

                    machine.setVisible(enabled);

                    // The list index serves as the adapter position, which holds because the keys
                    // come from the adapter's own current list.
                    itemHolder = machineList.findViewHolderForAdapterPosition(i);

                    if (itemHolder != null)
                        ((MachineItemView)itemHolder.itemView).bind(machine, false);
                }
            }
        }
    }

    /**
     * Gathers the machine's status and button flags on a worker thread. The details dialog is then
     * shown on the main thread, with rows disabled and the activity stopped if it is Stoppable.
     */
    private void showMachineDetails(final MachineEntry item) {
        Machine106 machine = item.getMachine();

        if (getActivity() == null)
            return;

        showProgress();

        Thread initializeMachineDetails = new Thread() {
            @Override
            public void run() {
                SharedApplication application = SharedApplication.getInstance();
                BooleanHolder showTopTrackingButton = new BooleanHolder();
                BooleanHolder showAltTrackingButton = new BooleanHolder();
                BooleanHolder showStarting = new BooleanHolder();
                BooleanHolder showTracking = new BooleanHolder();
                ObjectHolder status = new ObjectHolder(new MachineHelper.AlertCode(0));
                StringHolder message = new StringHolder();

                // Only machines with VendBluetooth set get a fresh status from the session before
                // the state is applied.
                if (machine.VendBluetooth)
                    application.getUserSession().fetchMachineStatus(machine, true, message);

                MachineHelper.applyMachineState(machine, showStarting, showTracking, status);

                MachineHelper.AlertCode currentStatus = (MachineHelper.AlertCode)status.getValue();
                Objects.requireNonNull(currentStatus);

                int code = currentStatus.code;

                // Net effect: applyMachineState() runs a second time whenever shouldRetryStatus()
                // is true and the first status code is not 2. Codes 0 and 1 take the else branch,
                // and any other code except 2 takes the first.
                if (code != 0 && code != 1) {
                    if (code != 2 && application.getUserSession().shouldRetryStatus())
                        MachineHelper.applyMachineState(machine, showStarting, showTracking, status);
                } else if (application.getUserSession().shouldRetryStatus()) {
                    MachineHelper.applyMachineState(machine, showStarting, showTracking, status);
                }

                // The alt tracking button is offered only for machines with IsAltStatePossible.
                if (!machine.IsAltStatePossible) {
                    showTopTrackingButton.setValue(PocketTracker.isPocketReady(machine, false));
                    showAltTrackingButton.setValue(false);
                } else {
                    showTopTrackingButton.setValue(PocketTracker.isPocketReady(machine, false));
                    showAltTrackingButton.setValue(PocketTracker.isPocketReady(machine, true));
                }

                ThreadUtils.runOnActivity(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isDestroyed())
                            return;

                        dismissProgress();

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        machineDetailsDialog = new VendMachineDialogFragment();

                        // Rows stay disabled while the dialog is up. open() and the tracking and
                        // service-request paths enable them again.
                        refreshItems(false);

                        // This stop() is matched by cancel() in open(), dispatch(), close() and
                        // update().
                        if (getActivity() instanceof Stoppable)
                            ((Stoppable)getActivity()).stop();

                        machineDetailsDialog.setMachine(machine);
                        machineDetailsDialog.setVendPresenter(FragmentMachines.this);
                        machineDetailsDialog.setTracking(showTopTrackingButton.getValue(), showAltTrackingButton.getValue());
                        machineDetailsDialog.setHideMachineStatus(item.isEnabled());
                        machineDetailsDialog.setStartable(showStarting.getValue());
                        machineDetailsDialog.setTrackable(showTracking.getValue());

                        MachineHelper.AlertCode vendStatus = (MachineHelper.AlertCode)status.getValue();
                        Objects.requireNonNull(vendStatus);
                        machineDetailsDialog.setVendStatus(vendStatus);

                        // show() commits a fragment transaction and can throw, for example after
                        // the activity has saved its state. The failure is recorded and the dialog
                        // is undone through open().
                        try {
                            machineDetailsDialog.show(fragmentManager, "DialogFragmentMachineDetails");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);

                            // Undone as when the dialog is cancelled.
                            open();
                        }
                    }
                });
            }
        };

        initializeMachineDetails.setName("Initialize Machine Details Thread");
        initializeMachineDetails.start();
    }

    /**
     * Opens the details of the session's machine with this serial number (a scanned machine); an
     * unknown one opens nothing.
     */
    public void showMachineDetails(final String serialNumber) {
        Machine106 machine = MachineHelper.findBySerialIn(SharedApplication.getInstance().getUserSession().getMachines(), serialNumber);

        if (machine != null)
            showMachineDetails(new MachineEntry(MachineHelper.isBlocked(machine), machine));
    }

    /**
     * Switches to machine rows for one group before the thread starts, so a reload that runs
     * meanwhile also lists that group. The thread fills results before the callback runs, and an
     * empty group shows the empty view.
     */
    private void showCategoryMachines(final MachineGroup container) { 
        ArrayList results = new ArrayList();
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    if (results.isEmpty()) {
                        machineList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);                    }

                    dismissProgress();
                }
            }
        };

        showingCategories = false;
        selectedCategory = container;

        showProgress();

        new ShowCategoryThread(this, "Show Category Machines Fragment Thread", container, results, callback).start();
    }

    /**
     * Sorts in place, using PinnedMachineOrder when the session sorts pinned machines first and
     * MachineOrder otherwise. Each machine list gathered from the session goes through it.
     */
    private void sortMachines(final ArrayList machines) {
        SharedApplication application = SharedApplication.getInstance();

        if (!application.getUserSession().isSortPinnedFirst())
            machines.sort(new MachineOrder());
        else
            machines.sort(new PinnedMachineOrder());
    }

    /**
     * Debounces typing: each change cancels the pending timer and starts a new one, so the reload
     * runs 750 ms after the last change. For example, typing "a" and then "b" 300 ms later gives
     * one reload, 750 ms after "b". The Timer thread only posts the work to the main thread, where
     * the finished timer is dropped and the list refreshed.
     */
    private void scheduleSearch() {
        cancelSearchTimer();
        refreshTimer = new Timer();

        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadUtils.postAndWait(new Runnable() {
                    @Override
                    public void run() {
                        cancelSearchTimer();
                        refreshMachineList();
                    }
                });
            }
        }, 750);
    }

    /**
     * Progress is shown here and hidden by whichever finishing runnable TrackMachineThread posts.
     */
    private void trackMachine(final Machine106 machine) {
        Thread trackingThread = new TrackMachineThread(this, machine);

        showProgress();

        trackingThread.setName("Track Machine Thread");
        trackingThread.start();
    }

    /**
     * Ticket numbers 0, 1 and 2 map to the AlertCode of the same number. Any other number is
     * recorded to Crashlytics and treated as 0, so ticket 5 gives AlertCode(0).
     */
    private MachineHelper.AlertCode translateVendStatus(final MachineController.Ticket ticket) {
        switch (ticket.number) {
            case 0:
                return new MachineHelper.AlertCode(0);

            case 1:
                return new MachineHelper.AlertCode(1);

            case 2:
                return new MachineHelper.AlertCode(2);
        }

        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(
            String.format(Locale.US, "translateIMachineDetailsVendMachineStatus - Unknown Vend Method Status (%d)", ticket.number)));

        return new MachineHelper.AlertCode(0);
    }

    /**
     * Runs on a worker thread and refills categories in this order: the getUniqueMachines() group
     * (code 0), all machines (4), idle (1), setup (2), setup pending (3), then the state groups
     * (4). The first five are skipped when empty, but state groups are added even with a count of
     * zero. Each title is built on the main thread with getString().
     */
    private void buildCategories() {
        StringHolder name = new StringHolder();

        if (categories == null) {
            categories = new ArrayList();
        }

        categories.clear();

        final ArrayList uniqueMachines = getUniqueMachines();

        // Category titles are resolved on the main thread before each group is built.
        if (uniqueMachines.size() > 0) {
            showInProgressCategory = true;

            ThreadUtils.postAndWait(new Runnable() {
                @Override
                public void run() {
                    // Reset first, so a destroyed activity leaves an empty title instead of the
                    // previous group's title in the shared holder.
                    name.setText("");
                    if (getActivity() == null || getActivity().isDestroyed())
                        return;

                    name.setText(getString(R.string.category_unique, uniqueMachines.size()));
                }
            });

            // name is read right after postAndWait() returns, so the title depends on the posted
            // task having run by then.
            MachineGroup container = new MachineGroup(
                name.toString(), new MachineGroup.GroupType(0), wrapMachines(uniqueMachines));

            categories.add(container);
        } else {
            showInProgressCategory = false;
        }

        final ArrayList allMachines = getAllMachines();

        if (allMachines.size() > 0) {
            ThreadUtils.postAndWait(new Runnable() {
                @Override
                public void run() {
                    name.setText("");
                    if (getActivity() == null || getActivity().isDestroyed())
                        return;

                    name.setText(getString(R.string.category_all, allMachines.size()));
                }
            });

            MachineGroup container = new MachineGroup(
                name.toString(), new MachineGroup.GroupType(4), wrapMachines(allMachines));

            categories.add(container);
        }

        final ArrayList idleMachines = getIdleMachines();

        if (idleMachines.size() > 0) {
            ThreadUtils.postAndWait(new Runnable() {
                @Override
                public void run() {
                    name.setText("");
                    if (getActivity() == null || getActivity().isDestroyed())
                        return;

                    name.setText(getString(R.string.category_idle, idleMachines.size()));
                }
            });

            MachineGroup container = new MachineGroup(
                name.toString(), new MachineGroup.GroupType(1), wrapMachines(idleMachines));

            categories.add(container);
        }

        final ArrayList setupMachines = getSetupMachines();

        if (setupMachines.size() > 0) {
            ThreadUtils.postAndWait(new Runnable() {
                @Override
                public void run() {
                    name.setText("");
                    if (getActivity() == null || getActivity().isDestroyed())
                        return;

                    name.setText(getString(R.string.category_setup, setupMachines.size()));
                }
            });

            MachineGroup container = new MachineGroup(
                name.toString(), new MachineGroup.GroupType(2),
                wrapMachines(setupMachines));

            categories.add(container);
        }

        final ArrayList setupPendingMachines = getSetupPendingMachines();

        if (setupPendingMachines.size() > 0) {
            ThreadUtils.postAndWait(new Runnable() {
                @Override
                public void run() {
                    name.setText("");

                    if (getActivity() == null || getActivity().isDestroyed())
                        return;

                    name.setText(getString(R.string.category_setup_pending, setupPendingMachines.size()));
                }
            });

            MachineGroup container = new MachineGroup(
                name.toString(), new MachineGroup.GroupType(3),
                wrapMachines(setupPendingMachines));

            categories.add(container);
        }

        categories.addAll(buildStateCategories());
    }

    private void setBackgroundWhite(final ViewGroup view) {
        AutoCompleteTextView textView = findAutoCompleteText(view);

        if (textView != null)
            textView.setBackgroundColor(Color.WHITE);
    }

    /**
     * Returns the session machines whose setup type is not VTM. With alt state enabled,
     * alt-capable machines are replaced by their split parts.
     */
    private ArrayList getAllMachines() {
        SharedApplication application = SharedApplication.getInstance();
        ArrayList allMachines = new ArrayList();

        if (!application.getUserSession().isAltStateEnabled()) {
            ArrayList machines = application.getUserSession().getMachines();

            for ( Object entry : machines) {
                Machine106 machine = (Machine106)entry;

                if (MachineTypes.isVtm(machine.SetupType))
                    continue;

                allMachines.add(machine);
            }
        } else {
            ArrayList machines = application.getUserSession().getMachines();

            for ( Object entry : machines) {
                Machine106 machine = (Machine106)entry;

                if (MachineTypes.isVtm(machine.SetupType))
                    continue;

                if (!machine.IsAltStatePossible) {
                    allMachines.add(machine);
                } else {
                    allMachines.addAll(MachineSplitter.splitMachine(machine));
                }
            }
        }

        sortMachines(allMachines);

        return allMachines;
    }

    /**
     * Keeps the machines whose isPocketIdle() or isAltPocketIdle() test comes out false. Without
     * alt state, a machine is added once if either pocket's test is false. With alt state, split
     * part 1 follows the main-pocket test and part 0 the alt test. For example, a false main test
     * and a true alt test add only part 1.
     */
    private ArrayList getIdleMachines() {
        SharedApplication application = SharedApplication.getInstance();
        ArrayList idleMachines = new ArrayList();
        ArrayList machines = application.getUserSession().getMachines();

        for ( Object entry : machines) {
            Machine106 machine = (Machine106)entry;

            if (MachineTypes.isVtm(machine.SetupType))
                continue;

            if (!machine.IsAltStatePossible) {
                if (!isPocketIdle(machine))
                    idleMachines.add(machine);
            } else {
                if (!application.getUserSession().isAltStateEnabled()) {
                    if (!isPocketIdle(machine) || !isAltPocketIdle(machine)) {
                        idleMachines.add(machine);
                    }
                } else {
                    ArrayList splitMachines = MachineSplitter.splitMachine(machine);

                    if (!isPocketIdle(machine))
                        idleMachines.add(splitMachines.get(1));

                    if (!isAltPocketIdle(machine))
                        idleMachines.add(splitMachines.get(0));
                }
            }
        }

        sortMachines(idleMachines);

        return idleMachines;
    }

    /**
     * Collects the dryers from the session, split into parts for alt-capable ones when alt state
     * is enabled. With alt state, it also adds the parts of washer-dryers whose SplitSetupType is
     * a dryer. A null application yields an empty list.
     */
    private ArrayList getSetupPendingMachines() {
        SharedApplication application = SharedApplication.getInstance();
        ArrayList setupPendingMachines = new ArrayList();

        if (application != null) {
            ArrayList machines = application.getUserSession().getMachines();

            for ( Object entry : machines) {
                Machine106 machine = (Machine106)entry;

                if (MachineTypes.isDryer(machine.SetupType)) {
                    if (machine.IsAltStatePossible) {
                        if (application.getUserSession().isAltStateEnabled())
                            setupPendingMachines.addAll(MachineSplitter.splitMachine(machine));
                        else
                            setupPendingMachines.add(machine);
                    } else {
                        setupPendingMachines.add(machine);
                    }
                }

                if (MachineTypes.isWasherDryer(machine.SetupType)) {
                    if (application.getUserSession().isAltStateEnabled()) {
                        ArrayList splitMachines = MachineSplitter.splitMachine(machine);

                        for ( Object splitEntry : splitMachines) {
                            Machine106 splitMachine = (Machine106)splitEntry;

                            if (MachineTypes.isDryer(((SplitMachine)splitMachine).SplitSetupType))
                                setupPendingMachines.add(splitMachine);
                        }
                    }
                }
            }
        }

        sortMachines(setupPendingMachines);

        return setupPendingMachines;
    }

    /**
     * Package-private for ShowCategoryThread. Keeps the category's entries whose machine Label
     * contains the filter, ignoring case, in the category's order. It does not re-sort.
     */
    final ArrayList filterCategory(final MachineGroup category, final String filter) {
        ArrayList filteredMachines = new ArrayList();
        ArrayList machines = category.getEntries();

        for ( Object item : machines) {
            MachineEntry entry = (MachineEntry)item;

            if (!MachineHelper.containsIgnoreCase(entry.getMachine().Label, filter))
                continue;

            filteredMachines.add(entry);
        }

        return filteredMachines;
    }

    /**
     * TextUtils.isEmpty() treats null and "" alike, so either one lists all machines. Otherwise,
     * plain machines match on Label. With alt state enabled, each split part of an alt-capable
     * machine matches on its own SplitLabel, so one part can match without the other.
     */
    private ArrayList searchMachines(final String query) {
        SharedApplication application = SharedApplication.getInstance();
        ArrayList results = new ArrayList();

        if (TextUtils.isEmpty(query))
            return wrapMachines(getAllMachines());

        ArrayList machines = application.getUserSession().getMachines();

        for ( Object entry : machines) {
            Machine106 machine = (Machine106)entry;

            if (!application.getUserSession().isAltStateEnabled()) {
                if (MachineHelper.containsIgnoreCase(machine.Label, query))
                    results.add(machine);
            } else if (!machine.IsAltStatePossible) {
                if (MachineHelper.containsIgnoreCase(machine.Label, query))
                    results.add(machine);
            } else {
                ArrayList splitMachines = MachineSplitter.splitMachine(machine);

                for (int i = 0; i < splitMachines.size(); i++) {
                    SplitMachine machineSplit = (SplitMachine)splitMachines.get(i);

                    if (MachineHelper.containsIgnoreCase(machineSplit.SplitLabel, query))
                        results.add(machineSplit);
                }
            }
        }

        sortMachines(results);

        return wrapMachines(results);
    }

    /**
     * Starts from PocketTracker.selectTrackable() and drops entries whose serial is not among the
     * session's machines. With alt state off, split entries collapse to the session's whole
     * machine, once per serial: two tracked parts of serial X give one entry. With alt state on,
     * split entries stay as they are and whole alt-capable machines are expanded into parts.
     */
    private ArrayList getUniqueMachines() {
        SharedApplication application = SharedApplication.getInstance();
        ArrayList uniqueMachines = new ArrayList();
        ArrayList trackedMachines = PocketTracker.selectTrackable(application.getUserSession().getMachines());

        for ( Object entry : trackedMachines) {
            Machine106 machine = (Machine106)entry;
            Machine106 compareMachine = MachineHelper.findBySerialIn(application.getUserSession().getMachines(), machine.SerialNumber);

            if (compareMachine == null)
                continue;

            if (machine instanceof SplitMachine) {
                if (!application.getUserSession().isAltStateEnabled()) {
                    if (MachineHelper.findBySerialIn(uniqueMachines, machine.SerialNumber) == null)
                        uniqueMachines.add(compareMachine);
                } else {
                    uniqueMachines.add(machine);
                }
            } else if (!machine.IsAltStatePossible) {
                uniqueMachines.add(machine);
            } else {
                if (!application.getUserSession().isAltStateEnabled()) {
                    uniqueMachines.add(machine);
                } else {
                    uniqueMachines.addAll(MachineSplitter.splitMachine(machine));
                }
            }
        }

        sortMachines(uniqueMachines);

        return uniqueMachines;
    }

    /**
     * The close button is looked up while searchView is still set. Listeners are then removed, the
     * mediator released and the adapter detached. Finally the view fields are nulled and the mode
     * is reset for the next view.
     */
    @Override
    public void onDestroyView() {
        SharedApplication application = SharedApplication.getInstance();
        ImageView searchClose = findSearchCloseButton();

        super.onDestroyView();

        cancelSearchTimer();

        if (searchClose != null)
            searchClose.setOnClickListener(null);

        notificationMediator.release();

        machineList.removeAllViewsInLayout();
        machineList.setLayoutManager(null);
        machineList.setAdapter(null);

        searchView.setOnQueryTextListener(null);
        searchView.setOnQueryTextFocusChangeListener(null);

        swipeRefresh.setOnRefreshListener(null);

        notificationMediator = null;
        machineList = null;
        searchView = null;
        emptyView = null;
        swipeRefresh = null;
        showingCategories = true;
        // The next view's first onResume() loads its list again.
        initialSearchPending = true;

        itemAdapter = null;
        layoutManager = null;
        filteredItems = null;

        // Undoes the addListener() call from onViewCreated().
        application.removeListener(this);
    }

    /**
     * Sends the message for the machine through the session on a worker thread and reports the
     * outcome as a toast. dismiss() runs first, clearing the request dialog and enabling rows. The
     * runnable's local message variable shadows the parameter.
     */
    @Override
    public void notify(final Machine106 machine, final String message) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                SharedApplication application = SharedApplication.getInstance();
                boolean result = application.getUserSession().sendNotification(machine, message);

                ThreadUtils.runOnActivity(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isDestroyed())
                            return;

                        String message;

                        dismissProgress();

                        if (result)
                            message = getString(R.string.notify_success);
                        else
                            message = getString(R.string.notify_failure);

                        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();

                        refreshItems(true);
                    }
                });
            }
        };

        dismiss();
        showProgressWithMessage(R.string.message_requesting_service);

        thread.setName("Request Service Thread");
        thread.start();
    }

    /**
     * Undoes showMachineDetails(): the dialog's references are cleared, rows are enabled and the
     * Stoppable activity is cancelled. showMachineDetails() also calls this when the dialog fails
     * to show.
     */
    @Override
    public void open() {
        clearMachineDetailsDialog();

        refreshItems(true);

        if (getActivity() instanceof Stoppable)
            ((Stoppable)getActivity()).cancel();
    }

    @Override
    public void onRefreshEnd() {
        // Cleared before the isAdded() check, so taps work again even if the fragment was detached
        // meanwhile.
        paused = false;

        if (!isAdded())
            return;

        clearSearchFocus();

        refreshItems(true);
    }

    /**
     * Hides the keyboard, then moves focus off the search field. The first run for a view loads
     * the list and only then advances tracking, so tracking restored from saved state starts after
     * the list exists. Later runs only advance tracking.
     */
    @Override
    public void onResume() {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isDestroyed())
                    return;

                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // Focus goes to a separate target view, so the search field does not keep it.
                if (getView() != null)
                    getView().findViewById(R.id.machines_focus_target).requestFocus();

                if (initialSearchPending) {
                    String filter = searchView.getQuery().toString();

                    // Cleared before loading, so another onResume() during the load does not start
                    // a second initial load.
                    initialSearchPending = false;

                    showProgress();

                    Runnable initialLoad = new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null || getActivity().isDestroyed())
                                return;

                            dismissProgress();

                            advanceTrackingState();
                        }
                    };

                    loadMachines(initialLoad, filter);

                    return;
                }

                advanceTrackingState();
            }
        };

        super.onResume();

        clearSearchFocus();

        hideKeyboardAndRun(show);
    }

    /**
     * Reloads the list for the current query and waits for the reload's callback to open the
     * latch. That callback runs on the main thread, so this method is meant to be called off it,
     * as the tracking threads do. It always returns true.
     */
    @Override
    public boolean handle(final EventHandler.Event event) {
        StringHolder filter = new StringHolder();
        BooleanLatch latch = new BooleanLatch(false);

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                latch.open();
            }
        };

        ThreadUtils.runOnActivityAndWait(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isDestroyed())
                    return;

                // The query is read on the activity's thread. If the activity is gone, the holder
                // keeps its initial value.
                filter.setText(searchView.getQuery().toString());
            }
        });

        loadMachines(callback, filter.toString());

        latch.await();

        return true;
    }
    /**
     * The keys written here are read back in onViewStateRestored().
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Without a view, searchView and the mediator may already be null, so only the superclass
        // state is saved.
        if (getView() != null) {
            notificationMediator.saveState(outState);
            outState.putBoolean("ShowingCategories", showingCategories);
            outState.putBoolean("ShowInProgressCategory", showInProgressCategory);
            outState.putParcelable("SelectedMachineCategory", selectedCategory);
            outState.putString("SearchQuery", searchView.getQuery().toString());
            outState.putInt("MachinesState", machinesState.state);
            outState.putParcelable("MachineTrack", trackedMachine);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Wires up the list, search field, pull-to-refresh and notification mediator, and registers
     * this fragment as an application listener. The adapter and mode set here may be replaced in
     * onViewStateRestored().
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SharedApplication application = SharedApplication.getInstance();
        ImageView unlink;
        CustomTarget imageTarget = new CustomTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                applyBackground(( Drawable)resource, transition);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) { }

            public void applyBackground(final Drawable resource, final Transition transition) {
                View main = view.findViewById(R.id.content_fragment);

                main.setBackground(resource);
            }
        };

        super.onViewCreated(view, savedInstanceState);

        // The page background is loaded into a CustomTarget and set on content_fragment once
        // ready. The close icon is loaded straight into nav_settings.
        GlideHelper.with(this).loadResourceId(R.drawable.page_background).into(imageTarget);
        unlink = (ImageView)view.findViewById(R.id.nav_settings);
        GlideHelper.with(this).loadResourceId(R.drawable.ic_close_white).into(unlink);

        notificationMediator = new NotificationMediator(this, new NotificationMediator.PermissionStrings() {
                    @Override
                    public int titleFor(final TitleKey key) {
                        // Only the notification-rationale keys have strings. Any other key is
                        // recorded and falls back to error_title, for titles and messages alike.
                        if (key == TitleKey.NotificationPermissionRationale)
                            return R.string.dialog_title_notifications;

                        FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US, "provideMessageStringResource - " +
                            "Unknown notification mediator title type (%s)", key)));

                        return R.string.error_title;
                    }

                    @Override
                    public int messageFor(final MessageKey key) {
                        if (key == MessageKey.NotificationPermissionRationale)
                            return R.string.dialog_message_notifications;

                        FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US, "provideTitleStringResource - " +
                            "Unknown notification mediator title type (%s)", key)));

                        return R.string.error_title;
                    }
                });

        machineList = view.findViewById(R.id.recycler_view_machine_list);
        searchView = view.findViewById(R.id.search_view);
        emptyView = view.findViewById(R.id.empty_view);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_items);
        layoutManager = new LinearLayoutManager(getContext());

        machineList.setLayoutManager(layoutManager);
        machineList.setHasFixedSize(false);

        itemAdapter = new MachineItemListAdapter();
        machineList.setAdapter(itemAdapter);

        // The starting mode comes from the session setting. onViewStateRestored() may override it from saved state
        // or from the "Filter" argument.
        showingCategories = application.getUserSession().isCategoryMode();

        if (categories == null)
            categories = new ArrayList();

        // Starts as an empty list for each new view.
        filteredItems = new ArrayList();

        OnItemActivatedListener activationListener = new OnItemActivatedListener() {
            @Override
            public boolean onItemActivated(final ItemDetailsLookup.ItemDetails item, final MotionEvent event) {
                // The tap is handled in a task posted to the main thread, not inside the tracker's
                // callback.
                Runnable delay = new Runnable() {
                    @Override
                    public void run() {
                        Long key = (Long)item.getSelectionKey();
                        // The references are taken once, so the checks below and the lookup use
                        // the same lists even if a reload replaces filteredItems.
                        ArrayList machines = categories;
                        ArrayList filteredMachines = filteredItems;

                        hideKeyboardAndRun(null);
                        clearSearchFocus();

                        // Taps that arrive after onRefreshBegin() are dropped.
                        if (paused)
                            return;

                        if (itemAdapter == null || key == null || machines == null || filteredMachines == null) {
                            if (itemAdapter == null)
                                FirebaseCrashlytics.getInstance().recordException(new Exception("onItemActivated - Machine Item List Adapter is null"));
                            else if (key == null)
                                FirebaseCrashlytics.getInstance().recordException(new Exception("onItemActivated - Key is null"));
                            else if (machines == null)
                                FirebaseCrashlytics.getInstance().recordException(new Exception("onItemActivated - Machine Category Array List is null"));
                            else
                                FirebaseCrashlytics.getInstance().recordException(new Exception("onItemActivated - Filtered Machine State Data Array List is null"));

                            return;
                        }

                        // Find the adapter position whose item id matches the activated key.
                        for (int i = 0; i < itemAdapter.getItemCount(); i++) {
                            if (itemAdapter.getItemId(i) == key) {
                                // The row at position i maps to categories.get(i) in category mode
                                // and to filteredItems.get(i) otherwise. For example, a key found
                                // at position 2 opens the third group, or the third machine.
                                if (showingCategories) {
                                    showCategoryMachines((MachineGroup)machines.get(i));
                                    return;
                                }

                                showMachineDetails((MachineEntry)filteredMachines.get(i));
                                return;
                            }
                        }

                        FirebaseCrashlytics.getInstance().recordException(new Exception("onItemActivated - Activated item not found"));
                    }
                };

                ThreadUtils.postToMainThread(delay);

                return true;
            }
        };

        // The tracker is used only for its activation listener; long presses are turned off below.
        SelectionTracker.Builder selectionTrackerBuilder = new SelectionTracker.Builder(
            "machine-selection", machineList,
            new KeyProvider(machineList), new DetailsLookup(machineList), StorageStrategy.createLongStorage());

        selectionTrackerBuilder
            .withOnItemActivatedListener(activationListener)
            .build();

        RecyclerLongPressFix.disableLongPress(machineList);

        // The query is saved by onSaveInstanceState() rather than by the view itself.
        searchView.setSaveEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);

        unlink = findSearchCloseButton();

        if (unlink != null) {
            unlink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Runnable callback = new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null || getActivity().isDestroyed())
                                return;

                            // Once the keyboard is hidden, the query is cleared without triggering
                            // onQueryTextChange(), and the list is refreshed directly.
                            suppressQueryChange = true;
                            searchView.setQuery("", false);
                            suppressQueryChange = false;

                            refreshMachineList();
                        }
                    };

                    hideKeyboardAndRun(callback);
                }
            });
        }

        emptyView.setVisibility(View.GONE);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once; the refresh itself is left to the activity when
                // it is Flushable.
                swipeRefresh.setRefreshing(false);

                if (getActivity() instanceof Flushable)
                    ((Flushable)getActivity()).flush();
            }
        });

        setBackgroundWhite(searchView);
        disableSaveState(searchView);

        application.addListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_laundry, container, false);
    }

    /**
     * With saved state, the view fields are fetched again and the mode, selection, query and
     * tracking state are restored. Otherwise a "Filter" argument becomes the query. For example,
     * Filter "12" sets the query to "12" and showingCategories to false, so the first load in
     * onResume() searches labels for "12" with no category selected.
     */
    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        notificationMediator.restoreState(savedInstanceState);

        if (savedInstanceState != null) {
            if (getView() != null) {
                machineList = getView().findViewById(R.id.recycler_view_machine_list);
                searchView = getView().findViewById(R.id.search_view);
                emptyView = getView().findViewById(R.id.empty_view);
                swipeRefresh = getView().findViewById(R.id.swipe_refresh_items);
                itemAdapter = (MachineItemListAdapter)machineList.getAdapter();

                if (itemAdapter == null) {
                    itemAdapter = new MachineItemListAdapter();
                    machineList.setAdapter(itemAdapter);
                }
            }

            showingCategories = savedInstanceState.getBoolean("ShowingCategories");
            showInProgressCategory = savedInstanceState.getBoolean("ShowInProgressCategory");
            selectedCategory = CommonUtils.getParcelableCompat(
                savedInstanceState, "SelectedMachineCategory", MachineGroup.class);
            // setQuery() runs with reloads suppressed; the list is loaded by onResume()'s initial
            // load.
            suppressQueryChange = true;
            restoringQuery = true;
            searchView.setQuery(savedInstanceState.getString("SearchQuery"), false);
            suppressQueryChange = false;
            restoringQuery = false;
            // A pending tracking step restored here is continued by advanceTrackingState() after
            // onResume()'s initial load.
            machinesState = new MachinesState(savedInstanceState.getInt("MachinesState"));
            trackedMachine = CommonUtils.getParcelableCompat(savedInstanceState, "MachineTrack", Machine106.class);
        } else {
            if (getArguments() != null) {
                suppressQueryChange = true;
                restoringQuery = true;
                searchView.setQuery(getArguments().getString("Filter"), false);
                suppressQueryChange = false;
                restoringQuery = false;

                if (!TextUtils.isEmpty(searchView.getQuery().toString()))
                    showingCategories = false;
            }
        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Clears the query and any pending search. When machine rows are shown while the session is in
     * category mode, it goes back to category rows, reapplies the session thresholds, reloads and
     * returns false. Otherwise it returns true without reloading.
     */
    @Override
    public boolean isReady() {
        SharedApplication application = SharedApplication.getInstance();
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isDestroyed())
                    return;

                dismissProgress();
            }
        };

        cancelSearchTimer();

        suppressQueryChange = true;
        restoringQuery = true;
        searchView.setQuery("", false);
        suppressQueryChange = false;
        restoringQuery = false;

        if (!showingCategories && application.getUserSession().isCategoryMode()) {
            showingCategories = true;
            selectedCategory = null;

            Machine106.setMachineThresholds(application.getUserSession());

            machineList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            showProgress();

            loadMachines(callback, "");

            return false;
        }

        return true;
    }

    @Override
    public void onRefreshUpdate() {
    }

    /**
     * Ends the request-service dialog: its references are cleared, rows are enabled and the
     * Stoppable activity is cancelled.
     */
    @Override
    public void dismiss() {
        clearRequestServiceDialog();

        refreshItems(true);

        if (getActivity() instanceof Stoppable)
            ((Stoppable)getActivity()).cancel();
    }

    /**
     * Only a change from unfocused to focused, while the fragment is resumed, reloads the list.
     * The flag is updated either way.
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        boolean report = hasFocus && !searchFocused && isResumed();

        searchFocused = hasFocus;

        if (report)
            ThreadUtils.runOnActivity(getActivity(), new Runnable() {
            @Override
            public void run() {
                    if (getActivity() == null || getActivity().isDestroyed())
                        return;

                    refreshMachineList();
                }
            });
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false lets the SearchView perform its default submit action. The list already
        // follows onQueryTextChange().
        return false;
    }

    /**
     * Typed changes go through the delayed search. With restoringQuery set, the list refreshes at
     * once. With suppressQueryChange set, nothing happens.
     */
    @Override
    public boolean onQueryTextChange(final String newText) {
        if (suppressQueryChange)
            return true;

        if (!restoringQuery)
            scheduleSearch();
        else
            refreshMachineList();

        return true;
    }

    /**
     * Vend path from the details dialog: the ticket is translated to a status, and the laundry
     * destination is opened with the machine.
     */
    @Override
    public void dispatch(final Machine106 machine, final MachineController.Ticket ticket) {
        if (getActivity() == null)
            return;

        clearMachineDetailsDialog();

        navigateToMachine(machine, translateVendStatus(ticket));

        if (getActivity() instanceof Stoppable)
            ((Stoppable)getActivity()).cancel();
    }

    /**
     * Tracking path from the details dialog: the machine is stored and the state is set to wait
     * for the notification mediator. advanceTrackingState() then starts tracking now, or on a
     * later onResume() if notifications still have to be requested.
     */
    @Override
    public void close(final Machine106 machine) {
        clearMachineDetailsDialog();

        if (getActivity() instanceof Stoppable)
            ((Stoppable)getActivity()).cancel();

        trackedMachine = machine;
        machinesState = new MachinesState(MachinesState.EXECUTING_NOTIFICATION_MEDIATOR);

        advanceTrackingState();
    }

    /**
     * Rows are disabled while stopped; onRefreshEnd() enables them again.
     */
    @Override
    public void onRefreshBegin() {
        paused = true;

        if (!isAdded())
            return;

        refreshItems(false);
    }

    /**
     * Service path from the details dialog: the dialog is cleared, the activity is cancelled and
     * service is requested for the machine.
     */
    @Override
    public void update(final Machine106 machine) {
        clearMachineDetailsDialog();

        if (getActivity() instanceof Stoppable)
            ((Stoppable)getActivity()).cancel();

        requestService(machine);
    }
}
