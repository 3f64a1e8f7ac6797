/*
 * Maps RecyclerView positions to selection keys and back, using the adapter's stable item ids as
 * keys.
 */
package h2;

import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Selection keys are the adapter's stable item ids.
 */
public class KeyProvider extends ItemKeyProvider<Long> {
    private final RecyclerView recyclerView;

    public KeyProvider(RecyclerView recyclerView) {
        // Cached scope fits getPosition, which finds keys only through view holders that are laid
        // out.
        super(SCOPE_CACHED);
        this.recyclerView = recyclerView;
    }

    @Override
    public Long getKey(int position) {
        return recyclerView.getAdapter().getItemId(position);
    }

    @Override
    public int getPosition(Long key) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(key);

        // A key whose row has no view holder gets NO_POSITION.
        return holder != null ? holder.getLayoutPosition() : RecyclerView.NO_POSITION;
    }
}
