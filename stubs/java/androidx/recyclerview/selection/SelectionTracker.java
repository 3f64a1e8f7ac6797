// Stand-in for androidx.recyclerview:recyclerview-selection (not served): only the members the app calls.
package androidx.recyclerview.selection;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Built only for item activation: a single tap on a row with a selection key reports that row to
 * the OnItemActivatedListener. Nothing is ever selected.
 */
public abstract class SelectionTracker<K> {

    public static final class Builder<K> {
        private final RecyclerView recyclerView;
        private final ItemDetailsLookup<K> detailsLookup;
        private OnItemActivatedListener<K> onItemActivatedListener;

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.recyclerView = recyclerView;
            this.detailsLookup = detailsLookup;
        }

        public Builder<K> withOnItemActivatedListener(OnItemActivatedListener<K> listener) {
            this.onItemActivatedListener = listener;
            return this;
        }

        public SelectionTracker<K> build() {
            recyclerView.addOnItemTouchListener(
                    new GestureDetectorWrapper<K>(recyclerView.getContext(), detailsLookup, onItemActivatedListener));
            return new SelectionTracker<K>() {
            };
        }
    }
}
