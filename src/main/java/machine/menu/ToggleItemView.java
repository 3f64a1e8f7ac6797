/*
 * A menu row with a title, a setup-type label and a switch. Flips of the switch go to a
 * ToggleChangedListener with the new state and the item's number. The switch's change handler is
 * installed when the row enters a window and removed, together with the listener, when it leaves,
 * so the listener must be set again after reattachment. setData and setChecked change the switch
 * in code, and that is reported to the listener too whenever the handler is installed and the
 * state really changes.
 */
package machine.menu;

import app.laundry.MachineKey;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.rentedex.laundrylink.R;

public class ToggleItemView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private int position;

    private ToggleChangedListener listener;

    public ToggleItemView(Context context) {
        super(context);

        View baseView = inflate(context, R.layout.toggle_menu_item, null);
        // Both the row and the inflated child get full width and content height. Inflating with a
        // null root leaves the child without layout params, so they are set here before addView.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        baseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(baseView);
    }

    public boolean getChecked() {
        SwitchCompat toggleSwitch = findViewById(R.id.switch_toggle);
        return toggleSwitch.isChecked();
    }

    @Override
    protected void onAttachedToWindow() {
        SwitchCompat toggleSwitch = this.findViewById(R.id.switch_toggle);
        toggleSwitch.setOnCheckedChangeListener(this);

        super.onAttachedToWindow();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onToggleChanged(this, isChecked, position);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        SwitchCompat toggleSwitch = this.findViewById(R.id.switch_toggle);
        // The handler is removed before detaching completes, so leaving the window reports no
        // change, and the listener is cleared so the row holds no reference to it while detached.
        toggleSwitch.setOnCheckedChangeListener(null);
        listener = null;

        super.onDetachedFromWindow();
    }

    /**
     * Setting the same state as the current one triggers no callback; a different state is
     * reported like a user flip while attached.
     */
    public void setChecked(boolean alt) {
        SwitchCompat altSwitch = findViewById(R.id.switch_toggle);
        altSwitch.setChecked(alt);
    }
    public void setData(MachineKey item) {
        TextView title = findViewById(R.id.title_menu_button);
        TextView machine = findViewById(R.id.label);
        SwitchCompat altSwitch = findViewById(R.id.switch_toggle);

        title.setText(item.getLabel());
        machine.setText(item.getSetupType());

        // The position reported on change is the item's number, not its index in the list. It is
        // set first, so a change that the next line reports carries this item's number.
        position = item.getNumber();

        altSwitch.setChecked(item.isAlt());
    }

    public void setMenuToggleItemChangedListener(ToggleChangedListener listener) {
        this.listener = listener;
    }

    public interface ToggleChangedListener {
        void onToggleChanged(ToggleItemView view, boolean isChecked, int position);
    }

}
