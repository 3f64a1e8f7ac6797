/*
 * Shows a mixed list of settings rows in a RecyclerView. Each item's class picks a view type, the
 * view type picks which row view is built, and binding casts the item back to the type that view
 * accepts. The adapter keeps three listeners and hands each one to the matching views on bind and
 * on attach. A listener set through its setter does not trigger a refresh, so it only reaches
 * existing rows at their next bind or attach.
 */
package adapter;

import app.laundry.BaseSortKey;
import app.laundry.MachineKey;
import app.laundry.TextItem;
import app.laundry.TitledSortKey;

import machine.menu.DebugMenuButtonView;
import machine.menu.MenuButtonView;
import machine.menu.TextItemView;
import machine.menu.ToggleItemView;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings rows: TextItem section titles, MachineKey toggles, TitledSortKey menu buttons and
 * BaseSortKey debug buttons. The row views drop their listener on detach, so it is set again on
 * every bind and every attach.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {
    /**
     * View type ids; getItemViewType and onCreateViewHolder must agree on them, and TYPE_TEXT is
     * the fallback for any item that is not recognised.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_TOGGLE = 1;
    private static final int TYPE_MENU = 2;
    private static final int TYPE_DEBUG = 3;

    /**
     * Holds items of mixed types; setItems stores the caller's list itself, so the caller's later
     * edits appear here but are only redrawn after a notify.
     */
    private List items = new ArrayList();
    private ToggleItemView.ToggleChangedListener toggleListener;
    private MenuButtonView.ItemClickListener itemClickListener;
    private DebugMenuButtonView.DebugItemClickListener debugClickListener;

    public void setItems(ArrayList items) {
        this.items = items;
        // Full refresh, because the whole list is replaced at once and no per-item diff is made.
        notifyDataSetChanged();
    }

    public List getItems() {
        return items;
    }

    public void setToggleListener(ToggleItemView.ToggleChangedListener listener) {
        this.toggleListener = listener;
    }

    public void setItemClickListener(MenuButtonView.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setDebugClickListener(DebugMenuButtonView.DebugItemClickListener listener) {
        this.debugClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        // MachineKey and TitledSortKey are tested before BaseSortKey, so a subclass of BaseSortKey
        // among them would still get its own row type.
        if (item instanceof MachineKey) {
            return TYPE_TOGGLE;
        } else if (item instanceof TitledSortKey) {
            return TYPE_MENU;
        } else if (item instanceof BaseSortKey) {
            return TYPE_DEBUG;
        }

        // Anything else is drawn as a text row; onBindViewHolder then casts it to TextItem, so any
        // other type throws ClassCastException there.
        return TYPE_TEXT;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case TYPE_TOGGLE:
                view = new ToggleItemView(parent.getContext());
                break;
            case TYPE_MENU:
                view = new MenuButtonView(parent.getContext());
                break;
            case TYPE_DEBUG:
                view = new DebugMenuButtonView(parent.getContext());
                break;
            default:
                view = new TextItemView(parent.getContext());
                break;
        }

        // Row views are built in code, so their size is set here: full parent width, height from
        // content.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = items.get(position);

        // The branch follows the holder's view, which was built for this position's view type, so
        // the item cast matches getItemViewType.
        if (holder.itemView instanceof ToggleItemView) {
            ((ToggleItemView) holder.itemView).setData((MachineKey) item);
        } else if (holder.itemView instanceof MenuButtonView) {
            ((MenuButtonView) holder.itemView).setData((TitledSortKey) item);
        } else if (holder.itemView instanceof DebugMenuButtonView) {
            ((DebugMenuButtonView) holder.itemView).setData((BaseSortKey) item);
        } else {
            ((TextItemView) holder.itemView).setData((TextItem) item);
        }

        // The listener is set after the data, so a reused view always gets the adapter's current
        // listener even if it changed since the view was created.
        setListener(holder.itemView);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // RecyclerView can detach and reattach a cached view without calling onBindViewHolder, so
        // the listener dropped on detach has to be restored here as well.
        setListener(holder.itemView);
    }

    /**
     * Text rows take no listener; a listener field that was never set passes null to its views.
     */
    private void setListener(View view) {
        if (view instanceof ToggleItemView) {
            ((ToggleItemView) view).setMenuToggleItemChangedListener(toggleListener);
        } else if (view instanceof MenuButtonView) {
            ((MenuButtonView) view).setMenuButtonItemClickListener(itemClickListener);
        } else if (view instanceof DebugMenuButtonView) {
            ((DebugMenuButtonView) view).setMenuButtonDebugItemClickListener(debugClickListener);
        }
    }

    /**
     * Plain holder; each row view keeps its own state, so nothing extra is cached here.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
