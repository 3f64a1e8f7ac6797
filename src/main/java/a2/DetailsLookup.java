/*
 * Maps a touch point to the RecyclerView row under it for the selection library, reporting that
 * row's adapter position and its item id as the selection key.
 */
package a2;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Finds the row under a touch; its selection key is the row's item id.
 */
public class DetailsLookup extends ItemDetailsLookup<Long> {
    private final RecyclerView recyclerView;

    public DetailsLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetails<Long> getItemDetails(MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());

        // A touch between or outside rows yields null, meaning no item is under the event.
        if (view == null)
            return null;

        final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);

        return new ItemDetails<Long>() {
            @Override
            public int getPosition() {
                return holder.getAbsoluteAdapterPosition();
            }

            @Override
            public Long getSelectionKey() {
                // Keys are only useful when the adapter has stable ids; otherwise getItemId
                // returns RecyclerView.NO_ID for every row.
                return holder.getItemId();
            }
        };
    }
}
