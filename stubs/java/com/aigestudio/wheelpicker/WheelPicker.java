package com.aigestudio.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AigeStudio wheel picker library, which no registry here serves: the members the
 * app calls, on the platform's NumberPicker. A scrolling wheel of text entries, one of which is selected. Entries are shown with toString,
 * and positions count from 0 in the order of the list given to setData.
 */
public class WheelPicker extends NumberPicker {
    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private List data = new ArrayList();

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWrapSelectorWheel(false);
        // The entries are chosen by scrolling only, never typed in.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Replaces the entries and selects the first one.
     */
    public void setData(List data) {
        String[] labels = new String[data.size()];

        for (int index = 0; index < labels.length; index++) {
            labels[index] = String.valueOf(data.get(index));
        }

        this.data = data;

        // The old labels are dropped first, as NumberPicker checks them against the new range.
        setDisplayedValues(null);
        setMinValue(0);
        // An empty list leaves the picker with its one blank position.
        setMaxValue(Math.max(labels.length - 1, 0));
        setDisplayedValues(labels.length > 0 ? labels : null);
        setValue(0);
    }

    public List getData() {
        return data;
    }

    public int getCurrentItemPosition() {
        return getValue();
    }

    public void setSelectedItemPosition(int position) {
        setValue(position);
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            setOnValueChangedListener(null);
            return;
        }

        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                listener.onItemSelected(WheelPicker.this, data.get(newValue), newValue);
            }
        });
    }
}
