/*
 * Shows a tappable banner image and passes each tap to an optional Flushable listener, which other
 * code in this package attaches through setListener.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry.GlideHelper;
import app.laundry2.Flushable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.rentedex.laundrylink.R;

public class BannerFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until setListener is called, and taps made before then are ignored by onClick.
     */
    private Flushable listener;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the click listener set in onViewCreated. This is skipped when getView() returns null.
        if (getView() != null) {
            getView().setOnClickListener(null);
        }
    }

    /**
     * Package-private, so only classes in this package can attach the listener, and passing null
     * turns taps off again.
     */
    void setListener(Flushable listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView bg = (ImageView) view.findViewById(R.id.logo_image);

        GlideHelper.with(this).loadResourceId(R.drawable.logo_long).into(bg);
        // The root view, not just the image, is the click target, so a tap anywhere in the banner
        // reaches onClick.
        view.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_banner, container, false);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.flush();
        }
    }
}
