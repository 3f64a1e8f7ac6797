/*
 * Feeds a RecyclerView with one mixed list of OrderKey rows, where category headers and machine
 * rows share one ordering. ListAdapter diffs each submitted list against the old one through DIFF.
 * getItemViewType picks the row kind from the key's class. onCreateViewHolder builds the matching
 * view, and onBindViewHolder fills it from the key at that position.
 */
package b2;

import app.laundry.MachineSortKey;
import app.laundry.NamedOrderKey;
import app.laundry.OrderKey;

import machine.menu.MachineItemView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.rentedex.laundrylink.R;

/**
 * Machine list rows: a NamedOrderKey is a category row (its rank is the category picture), a
 * MachineSortKey is a machine row. Item ids are the keys' hash keys, which change when a row's
 * content changes.
 */
public class MachineItemListAdapter extends ListAdapter<OrderKey, MachineItemListAdapter.ViewHolder> {
    private static final int TYPE_CATEGORY = 0;
    private static final int TYPE_MACHINE = 1;

    private static final DiffUtil.ItemCallback<OrderKey> DIFF = new DiffUtil.ItemCallback<OrderKey>() {
        @Override
        public boolean areItemsTheSame(OrderKey oldItem, OrderKey newItem) {
            // The class check runs first, so compareTo only compares keys of one kind, and a
            // category never matches a machine.
            return oldItem.getClass() == newItem.getClass() && oldItem.compareTo(newItem) == 0;
        }

        @Override
        public boolean areContentsTheSame(OrderKey oldItem, OrderKey newItem) {
            // A changed hash key makes DiffUtil rebind the row; an equal one leaves it as drawn.
            return oldItem.getHashKey() == newItem.getHashKey();
        }
    };

    public MachineItemListAdapter() {
        super(DIFF);
        // RecyclerView only accepts this before any observer is attached, so it is set in the
        // constructor.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getHashKey();
    }

    @Override
    public int getItemViewType(int position) {
        // Any key that is not a MachineSortKey becomes a category row, and binding later casts it
        // to NamedOrderKey.
        return getItem(position) instanceof MachineSortKey ? TYPE_MACHINE : TYPE_CATEGORY;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == TYPE_MACHINE) {
            view = new MachineItemView(parent.getContext());
            // The machine view is built in code, so it gets RecyclerView layout params here: full
            // width and its own height.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // attachToRoot is false because RecyclerView adds the row itself.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.machine_category_item, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OrderKey key = getItem(position);

        if (key instanceof MachineSortKey) {
            ((MachineItemView) holder.itemView).bind((MachineSortKey) key, false);
        } else {
            NamedOrderKey category = (NamedOrderKey) key;

            ((ImageView) holder.itemView.findViewById(R.id.category_image)).setImageResource(category.getRank());
            ((TextView) holder.itemView.findViewById(R.id.category_label)).setText(category.getLabel());
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
