package com.rentedex.laundrylink.fragments;

import app.laundry.GlideHelper;

import app.laundry2.Lifecycle;
import app.laundry2.Pausable;
import app.laundry2.Startable;

import app.machine.ui.MachineMapFragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;

import java.util.List;

/**
 * Hosts a map child and a store-info child, and forwards its own Lifecycle calls to every child
 * that implements Lifecycle.
 */
public class FragmentLocationInfo extends BaseFragment implements Lifecycle {
    private MachineMapFragment mapFragment;
    private StoreInfoFragment storeInfoFragment;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Drops the listeners and child references set up in onViewCreated so the children stop holding on to the
     * host. This assumes onViewCreated has run, because storeInfoFragment is dereferenced without a null
     * check.
     */
    @Override
    public void onDestroyView() {
        if (getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDestroyView();
        storeInfoFragment.setCallListener(null);
        storeInfoFragment.setEmailListener(null);
        mapFragment = null;
        storeInfoFragment = null;
    }

    @Override
    public void onRefreshEnd() {
        // Forwarding is guarded by isAdded(). When it returns false, no child receives the call.
        if (isAdded()) {
            List<Fragment> fragmentList = getChildFragmentManager().getFragments();

            for (Fragment fragment : fragmentList) {
                if (fragment instanceof Lifecycle) {
                    ((Lifecycle) fragment).onRefreshEnd();
                }
            }
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        final SharedApplication application = SharedApplication.getInstance();
        super.onViewCreated(view, savedInstanceState);

        // The background is applied from the load callback rather than directly. The placeholder
        // callback h leaves the view unchanged.
        GlideHelper.with(this).loadResourceId(R.drawable.map_background).into(new CustomTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                applyBackground((Drawable) resource, transition);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            public void applyBackground(Drawable resource, Transition transition) {
                view.findViewById(R.id.mapBackground).setBackground(resource);
            }
        });

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        mapFragment = new MachineMapFragment();
        storeInfoFragment = new StoreInfoFragment();

        // This must run before the transaction commits. StoreInfoFragment reads the flag only when
        // its own onViewCreated runs, so a later call would not hide the button.
        if (!application.getUserSession().isLoggedIn()) {
            storeInfoFragment.hideEmailButton();
        }

        transaction.replace(R.id.googleMapFragmentPlaceholder, mapFragment);
        transaction.replace(R.id.storeInfoFragmentPlaceholder, storeInfoFragment);

        transaction.commit();

        // Sizes the map once both child fragments have their views.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered until both children have views, so any layout pass
                // before that is ignored.
                if (mapFragment.getView() == null || storeInfoFragment.getView() == null) {
                    return;
                }

                // The listener is removed before resizing, so the sizing happens exactly once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The map gets 20% of this fragment's measured height. For example, 1600 px gives
                // 320 px, and the int cast truncates any fraction.
                mapFragment.setMapHeight((int) (view.getMeasuredHeight() * 0.2));
            }
        });

        // The buttons are wired only if getActivity() implements the matching interface. Otherwise
        // StoreInfoFragment's null check makes the taps do nothing.
        if (getActivity() instanceof Startable) {
            storeInfoFragment.setCallListener((Startable) getActivity());
        }

        if (getActivity() instanceof Pausable) {
            storeInfoFragment.setEmailListener((Pausable) getActivity());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reuses onRefreshUpdate so that onViewStateRestored forwards the same call to the children.
        onRefreshUpdate();
    }

    @Override
    public void onRefreshUpdate() {
        if (isAdded()) {
            List<Fragment> fragmentList = getChildFragmentManager().getFragments();

            for (Fragment fragment : fragmentList) {
                if (fragment instanceof Lifecycle) {
                    ((Lifecycle) fragment).onRefreshUpdate();
                }
            }
        }
    }

    @Override
    public void onRefreshBegin() {
        if (isAdded()) {
            List<Fragment> fragmentList = getChildFragmentManager().getFragments();

            for (Fragment fragment : fragmentList) {
                if (fragment instanceof Lifecycle) {
                    ((Lifecycle) fragment).onRefreshBegin();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }
}
