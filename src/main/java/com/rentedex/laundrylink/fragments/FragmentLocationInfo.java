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
import androidx.fragment.app.w_2;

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

    /**
     * Drops the listeners and child references set up in S1 so the children stop holding on to the
     * host. This assumes S1 has run, because storeInfoFragment is dereferenced without a null
     * check.
     */
    @Override
    public void A1() {
        super.A1();
        storeInfoFragment.setCallListener(null);
        storeInfoFragment.setEmailListener(null);
        mapFragment = null;
        storeInfoFragment = null;
    }

    @Override
    public void onStart() {
        // Forwarding is guarded by d1(). When it returns false, no child receives the call.
        if (d1()) {
            List<Fragment> fragmentList = s0().v0();

            for (Fragment fragment : fragmentList) {
                if (fragment instanceof Lifecycle) {
                    ((Lifecycle) fragment).onStart();
                }
            }
        }
    }

    @Override
    public void S1(final View view, Bundle savedInstanceState) {
        final SharedApplication application = SharedApplication.getInstance();
        super.S1(view, savedInstanceState);

        // The background is applied from the load callback rather than directly. The placeholder
        // callback h leaves the view unchanged.
        GlideHelper.with(this).F(R.drawable.map_background).u0(new C1.c_2() {
            @Override
            public void f(Object resource, D1.b_2 transition) {
                applyBackground((Drawable) resource, transition);
            }

            @Override
            public void h(Drawable placeholder) {
            }

            public void applyBackground(Drawable resource, D1.b_2 transition) {
                view.findViewById(R.id.mapBackground).setBackground(resource);
            }
        });

        w_2 transaction = s0().n();

        mapFragment = new MachineMapFragment();
        storeInfoFragment = new StoreInfoFragment();

        // This must run before the transaction commits. StoreInfoFragment reads the flag only when
        // its own S1 runs, so a later call would not hide the button.
        if (!application.getUserSession().isLoggedIn()) {
            storeInfoFragment.hideEmailButton();
        }

        transaction.f(null);
        transaction.n(R.id.googleMapFragmentPlaceholder, mapFragment);
        transaction.n(R.id.storeInfoFragmentPlaceholder, storeInfoFragment);

        transaction.g();

        // Sizes the map once both child fragments have their views.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered until both children have views, so any layout pass
                // before that is ignored.
                if (mapFragment.X0() == null || storeInfoFragment.X0() == null) {
                    return;
                }

                // The listener is removed before resizing, so the sizing happens exactly once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The map gets 20% of this fragment's measured height. For example, 1600 px gives
                // 320 px, and the int cast truncates any fraction.
                mapFragment.setMapHeight((int) (view.getMeasuredHeight() * 0.2));
            }
        });

        // The buttons are wired only if n0() implements the matching interface. Otherwise
        // StoreInfoFragment's null check makes the taps do nothing.
        if (n0() instanceof Startable) {
            storeInfoFragment.setCallListener((Startable) n0());
        }

        if (n0() instanceof Pausable) {
            storeInfoFragment.setEmailListener((Pausable) n0());
        }
    }

    @Override
    public void T1(Bundle savedInstanceState) {
        super.T1(savedInstanceState);
        // Reuses onPause so that T1 forwards the same call to the children.
        onPause();
    }

    @Override
    public void onPause() {
        if (d1()) {
            List<Fragment> fragmentList = s0().v0();

            for (Fragment fragment : fragmentList) {
                if (fragment instanceof Lifecycle) {
                    ((Lifecycle) fragment).onPause();
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (d1()) {
            List<Fragment> fragmentList = s0().v0();

            for (Fragment fragment : fragmentList) {
                if (fragment instanceof Lifecycle) {
                    ((Lifecycle) fragment).onStop();
                }
            }
        }
    }

    @Override
    public View x1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }
}
