/*
 * A list row that inflates the debug menu item layout and forwards taps on itself to a registered
 * DebugItemClickListener, passing the row and its stored position. The click handler is attached
 * when the view enters a window and removed, together with the listener, when it leaves, so a
 * listener has to be set again after each reattach.
 */
package machine.menu;

import app.laundry.BaseSortKey;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentedex.laundrylink.R;

public class DebugMenuButtonView extends LinearLayout implements View.OnClickListener {

    private int position;

    private DebugItemClickListener listener;

    public DebugMenuButtonView(Context context) {
        super(context);

        View baseView = inflate(context, R.layout.debug_menu_item, null);

        addView(baseView);
    }

    @Override
    protected void onAttachedToWindow() {
        setOnClickListener(this);

        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View view) {
        // Taps that arrive before a listener is set, or after detaching has cleared it, are
        // dropped.
        if (listener != null) {
            listener.onItemClick(this, position);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        setOnClickListener(null);
        listener = null;

        super.onDetachedFromWindow();
    }

    public void setData(BaseSortKey mac) {
        TextView text = findViewById(R.id.label);

        throw null;
    }

    public void setMenuButtonDebugItemClickListener(DebugItemClickListener listener) {
        this.listener = listener;
    }

    public interface DebugItemClickListener {
        void onItemClick(DebugMenuButtonView view, int position);
    }

}
