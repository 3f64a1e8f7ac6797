/*
 * Returns Glide's request manager for a view, fragment or activity, typed as AppRequestManager.
 */
package app.laundry;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public abstract class GlideHelper {
    /**
     * Each cast succeeds only if Glide is set up to create AppRequestManager instances; otherwise
     * it throws ClassCastException.
     */
    public static AppRequestManager with(View view) {
        return (AppRequestManager) Glide.with(view);
    }

    public static AppRequestManager with(Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }

    public static AppRequestManager with(FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }
}
