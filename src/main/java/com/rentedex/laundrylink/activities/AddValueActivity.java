/*
 * Screen where the user picks an amount to add to the account balance from a wheel picker,
 * offering only preset session amounts that keep the balance under the limit. Confirm opens the
 * web-based add-value screen with the chosen amount when the device supports WebView; otherwise a
 * non-cancelable dialog closes the screen. With no eligible amounts, a dialog closes it at once
 * and the buttons are not wired. Window-inset listeners pad the header and footer clear of the
 * system bars, and the picker position is kept across recreation.
 */
package com.rentedex.laundrylink.activities;

import app.laundry.GlideHelper;
import app.util.CommonUtils;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.aigestudio.wheelpicker.WheelPicker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;

import java.util.ArrayList;
import java.util.List;

public class AddValueActivity extends AppCompatActivity implements View.OnClickListener {

    private Button confirmButton, cancelButton;
    private WheelPicker amountPicker;

    /**
     * Parallel to the picker's label list built in onCreate: index i of the picker corresponds to
     * amounts.get(i).
     */
    private final List amounts = new ArrayList();

    /**
     * Dismissing through OK finishes the activity; setCancelable(false) ensures back cannot leave
     * the user on a screen without a usable confirm path.
     */
    private void showErrorDialog() {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.addvalue_no_webview_title);
        dialogBuilder.setMessage(R.string.addvalue_no_webview_message);
        dialogBuilder.setPositiveButton(R.string.start_button_ok_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            final PackageManager pm = getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                Intent intent = new Intent(this, AddValueWebActivity.class);
                // The picker position indexes the parallel amounts list, so the extra is the
                // numeric Double behind the displayed label.
                intent.putExtra("Amount", (Double) amounts.get(amountPicker.getCurrentItemPosition()));
                startActivity(intent);
                finish();
            } else
                showErrorDialog();
        } else if (v == cancelButton)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SharedApplication sharedApplication = SharedApplication.getInstance();
        final ArrayList dataList = new ArrayList();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addvaluelayout);
        // Loads the shop image asynchronously and sets it as the root view's background once
        // ready; a cleared load leaves the current background in place.
        GlideHelper.with(this).load(R.drawable.laundryshop).into(new CustomTarget() {

            public void applyBackground(Drawable drawable, Transition transition) {
                findViewById(R.id.addvalueroot).setBackground(drawable);
            }

            @Override
            public void onResourceReady(Object obj, Transition transition) {
                applyBackground((Drawable) obj, transition);
            }

            @Override
            public void onLoadCleared(Drawable drawable) {
            }
        });
        amountPicker = (WheelPicker) findViewById(R.id.addvalueamountPicker);
        confirmButton = (Button) findViewById(R.id.addvalueconfirmButton);
        cancelButton = (Button) findViewById(R.id.addvaluecancelButton);
        ArrayList amountList = sharedApplication.getUserSession().getAddValueAmounts();
        for (Object object : amountList) {
            double amount = ((Double) object).doubleValue();
            // Only offer amounts that keep the balance below the account limit
            if (sharedApplication.getUserSession().getAccount().Balance + amount < 99.99D) {
                amounts.add(Double.valueOf(amount));
                dataList.add(getString(R.string.addvalue_amount_format, CommonUtils.formatCurrency(amount)));
            }
        }
        amountPicker.setData(dataList);
        // Restores the saved wheel position after the data is set, so the position applies to the
        // rebuilt list.
        if (savedInstanceState != null)
            amountPicker.setSelectedItemPosition(savedInstanceState.getInt("WheelPickerCurrentItemPosition", 0));
        if (dataList.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.addvalue_no_amounts_title).setMessage(R.string.addvalue_no_amounts_message)
                    .setCancelable(false).setNeutralButton(R.string.start_button_ok_text, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                            finish();
                        }
                    });
            builder.show();
        } else {
            confirmButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            // Top margin takes the top inset of the combined status and navigation bar insets;
            // returning CONSUMED keeps the insets from being dispatched further down this view's
            // hierarchy.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.addvalueheader), (view, insets) -> {
                Insets statusBarInsets = insets.getInsets(
                        WindowInsetsCompat.Type.statusBars() |
                                WindowInsetsCompat.Type.navigationBars());
                ViewGroup.MarginLayoutParams marginParams =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                marginParams.topMargin = statusBarInsets.top;
                view.setLayoutParams(marginParams);
                return WindowInsetsCompat.CONSUMED;
            });
            // Bottom margin takes the bottom inset of the same combined status and navigation bar
            // insets, lifting the footer above the navigation bar.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layoutFooter), (view, insets) -> {
                Insets navBarInsets = insets.getInsets(
                        WindowInsetsCompat.Type.statusBars() |
                                WindowInsetsCompat.Type.navigationBars());
                ViewGroup.MarginLayoutParams marginParams =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                marginParams.bottomMargin = navBarInsets.bottom;
                view.setLayoutParams(marginParams);
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Inset listeners are detached before the views are torn down. Buttons and the picker are
        // released afterwards; the click listeners are cleared even when they were never set
        // because no amounts were available.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.addvalueheader), null);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layoutFooter), null);
        super.onDestroy();
        confirmButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        confirmButton = null;
        cancelButton = null;
        amountPicker = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under the key that onCreate reads to restore the wheel position.
        bundle.putInt("WheelPickerCurrentItemPosition", amountPicker.getCurrentItemPosition());
    }
}
