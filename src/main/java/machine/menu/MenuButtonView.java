/*
 * A menu row with a title and subtitle that reports taps on itself to a registered
 * ItemClickListener, along with a position number. The click handler is attached when the row
 * enters a window and removed with the listener when it leaves, so a listener has to be set again
 * after reattachment.
 */
package machine.menu;

import app.laundry.TitledSortKey;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentedex.laundrylink.R;

public class MenuButtonView extends LinearLayout implements View.OnClickListener {

    private int position;

    private ItemClickListener listener;

    public MenuButtonView(Context context) {
        super(context);

        View baseView = inflate(context, R.layout.menu_item, null);

        addView(baseView);
    }

    @Override
    protected void onAttachedToWindow() {
        setOnClickListener(this);

        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View view) {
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

    public void setData(TitledSortKey item) {
        TextView title = findViewById(R.id.title_menu_button);
        TextView subtitle = findViewById(R.id.label);

        title.setText(item.getName());
        subtitle.setText(item.getSubtitle());

        // The reported position is the item's priority, not its index in the list. Until setData
        // runs, it stays 0.
        position = item.getPriority();
    }

    public void setMenuButtonItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(MenuButtonView view, int position);
    }

}
