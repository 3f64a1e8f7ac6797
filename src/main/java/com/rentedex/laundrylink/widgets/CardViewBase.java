package com.rentedex.laundrylink.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * The card that layouts use for framed panels, such as the message box of the service request
 * dialog.
 */
public class CardViewBase extends CardView {
    public CardViewBase(Context context) {
        super(context);
    }

    public CardViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
