/*
 * A plain menu row that inflates the text item layout and shows one TextItem's text in its title
 * view, with no click handling.
 */
package machine.menu;

import app.laundry.TextItem;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentedex.laundrylink.R;

public class TextItemView extends LinearLayout {

    public TextItemView(Context context) {
        super(context);

        View baseView = inflate(context, R.layout.text_menu_item, null);

        addView(baseView);
    }

    public void setData(TextItem item) {
        TextView text = this.findViewById(R.id.title_menu_button);

        text.setText(item.getText());
    }

}
