package testing;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import stubs.keystore.AndroidKeyStoreProvider;

/** What the host's device gives the app and Robolectric does not: Firebase's start and the key store. */
public final class TestSetup {
    public static void host(Context context) {
        AndroidKeyStoreProvider.install();
        // A phone's screen is in touch mode: no view takes the focus when a window opens.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // A phone has a WebView.
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_WEBVIEW, true);
        // A phone plays sounds (the scanner's beep): every media source is a short sound.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        // A phone's app start-up (androidx.startup, not run here) sets up WorkManager.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new androidx.work.Configuration.Builder().setExecutor(new androidx.work.testing.SynchronousExecutor()).build());
        // Play services' map renderer (LocationServices is shadowed in robolectric.properties).
        try {
            stubs.maps.MapRendererStandIn.install();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);
    }

    /** A new process of the app: its static session and settings are gone and are loaded again from their files. */
    public static void newProcess() throws Exception {
        java.lang.reflect.Field session = com.rentedex.laundrylink.SharedApplication.class.getDeclaredField("userSession");
        session.setAccessible(true);
        session.set(null, null);
        java.lang.reflect.Field settings = com.rentedex.laundrylink.SharedApplication.class.getDeclaredField("dataHelper");
        settings.setAccessible(true);
        settings.set(null, null);
    }
}
