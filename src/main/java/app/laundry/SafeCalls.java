package app.laundry;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;

/**
 * Wrappers that run navigation controller calls and report any failure.
 */
public abstract class SafeCalls {

    /**
     * Navigate to hosted fragment's another fragment
     *
     * @param navcon      a nav controller
     * @param resid       fragment id
     * @param args        a bundled info
     * @param navoptions  navigation options
     */
    public static void navigateSafely(
            NavController navcon, int resid, Bundle args, NavOptions navoptions)
    {
        // Any exception from the controller call is printed, reported and swallowed; the caller
        // returns normally and cannot tell that the call failed.
        try{
            navcon.navigate(resid, args, navoptions);
        }catch(Exception err){
            err.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(err);
        }
    }

    /**
     * Runs the controller's dismiss call, logging and reporting any exception.
     *
     * @param navcon A nav controller
     */
    public static void dismissSafely(NavController navcon){
        try{
            // Same handling as navigateSafely: failures are reported, never rethrown.
            navcon.popBackStack();
        }catch(Exception err){
            err.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(err);
        }
    }

    /**
     * Runs the controller's show call, logging and reporting any exception.
     *
     * @param navcon A nav controller
     */
    public static void showSafely(NavController navcon){
        try{
            // Failures are reported, never rethrown.
            navcon.navigateUp();
        }catch(Exception err){
            err.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(err);

        }
    }
}
