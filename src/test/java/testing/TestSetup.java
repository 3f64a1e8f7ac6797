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

    /**
     * A new process of the app: what it keeps in statics (its session, settings, the activity stack,
     * listeners, the refresh flag and times) is gone, as when the process starts again. Robolectric
     * keeps a test class's statics from one test to the next; each test starts with this.
     */
    @SuppressWarnings("unchecked")
    public static void newProcess() throws Exception {
        Class<?> app = com.rentedex.laundrylink.SharedApplication.class;
        for (String name : new String[] {"userSession", "dataHelper", "dataStore", "lastActiveDate", "lastRefreshDate"}) field(app, name).set(null, null);
        field(app, "refreshing").setBoolean(null, false);
        field(app, "startedCount").setInt(null, 0);
        field(app, "wasChangingConfigurations").setBoolean(null, false);
        ((java.util.Stack<Object>) field(app, "activityStack").get(null)).clear();
        java.util.List<Object> listeners = (java.util.List<Object>) field(app, "listeners").get(null);
        listeners.clear();
        listeners.add(field(app, "vendListener").get(null));
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** True while no refresh of the app holds its refreshing flag (a new refresh is then not dropped). */
    public static boolean refreshIdle() {
        try {
            java.lang.reflect.Field refreshing = com.rentedex.laundrylink.SharedApplication.class.getDeclaredField("refreshing");
            refreshing.setAccessible(true);
            return !refreshing.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
