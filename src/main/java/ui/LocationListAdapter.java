package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.laundry.LocationItem;
import app.laundry2.Resultable;

import com.rentedex.laundrylink.R;

/**
 * The change-location result rows: name, address and a select button. The row tapped last is
 * highlighted; its button hands the item to the hosting activity, which is a Resultable.
 */
public class LocationListAdapter extends ArrayAdapter<LocationItem> {
    public LocationListAdapter(Context context, ArrayList<LocationItem> items) {
        super(context, R.layout.location_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.location_list_item, parent, false);
        final LocationItem item = getItem(position);

        ((TextView) row.findViewById(R.id.location_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.location_address)).setText(item.getKey());
        row.setActivated(item.isHighlighted());
        row.findViewById(R.id.location_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Resultable<LocationItem>) getContext()).onResult(item);
            }
        });
        return row;
    }
}
