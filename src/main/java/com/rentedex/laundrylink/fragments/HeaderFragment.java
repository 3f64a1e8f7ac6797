/*
 * Builds the main screen's header by inflating its layout and, once the view exists, placing a
 * fresh BannerFragment and CardBalanceFragment into the two header containers through the child
 * fragment manager. The banner gets the host activity as its refresh listener only when that
 * activity implements Flushable. The balance's listener starts AddValueActivity. The three refresh
 * callbacks are passed on to every child fragment that implements Lifecycle.
 */
package com.rentedex.laundrylink.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.laundry2.Flushable;
import app.laundry2.Lifecycle;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.activities.AddValueActivity;

/**
 * The main screen's header, host of the banner and the card balance (their setters are
 * package-private here): a banner tap refreshes through the activity's Flushable, either balance
 * button opens AddValueActivity. Lifecycle calls go on to the balance.
 */
public class HeaderFragment extends Fragment implements Lifecycle {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_header, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BannerFragment banner = new BannerFragment();
        CardBalanceFragment balance = new CardBalanceFragment();
        // When the host is not a Flushable, the banner gets no listener, so a tap on it starts no
        // refresh.
        if (getActivity() instanceof Flushable) banner.setListener((Flushable) getActivity());
        // A lambda that builds the intent from requireContext at tap time, so the fragment must
        // still be attached when the balance is tapped.
        balance.setListener(() -> startActivity(new Intent(requireContext(), AddValueActivity.class)));
        getChildFragmentManager().beginTransaction()
                .replace(R.id.header_banner, banner)
                .replace(R.id.header_balance, balance)
                .commit();
    }

    @Override
    public void onRefreshBegin() {
        // Only children the manager already holds get the call. commit runs later, so just after
        // onViewCreated the list can still be empty and the call then reaches no one.
        for (Fragment f : getChildFragmentManager().getFragments()) if (f instanceof Lifecycle) ((Lifecycle) f).onRefreshBegin();
    }

    @Override
    public void onRefreshEnd() {
        for (Fragment f : getChildFragmentManager().getFragments()) if (f instanceof Lifecycle) ((Lifecycle) f).onRefreshEnd();
    }

    @Override
    public void onRefreshUpdate() {
        for (Fragment f : getChildFragmentManager().getFragments()) if (f instanceof Lifecycle) ((Lifecycle) f).onRefreshUpdate();
    }
}
