// Stand-in for androidx.recyclerview:recyclerview-selection (not served): only the members the app calls.
package androidx.recyclerview.selection;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Feeds the RecyclerView's touches to a GestureDetector and turns a single tap on an item into
 * onItemActivated. The app's RecyclerLongPressFix finds it by this class name and its mDetector.
 */
final class GestureDetectorWrapper<K> implements RecyclerView.OnItemTouchListener {
    private final GestureDetector mDetector;

    GestureDetectorWrapper(Context context, final ItemDetailsLookup<K> detailsLookup,
            final OnItemActivatedListener<K> listener) {
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ItemDetailsLookup.ItemDetails<K> item = detailsLookup.getItemDetails(e);

                if (listener == null || item == null || item.getSelectionKey() == null)
                    return false;

                return listener.onItemActivated(item, e);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        mDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        mDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
