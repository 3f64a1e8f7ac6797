package testing;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.nio.file.Paths;
import java.util.function.Supplier;

import stubs.backend.StandInServer;

/** Starts the stand-in server on a free port of 127.0.0.1 and points the app at it. */
public final class Backend {
    public final StandInServer server;

    public Backend() throws Exception {
        server = StandInServer.start(0, Paths.get("stubs/backend-data.json"));
        System.setProperty("laundry.api.url", "http://127.0.0.1:" + server.getPort() + "/api");
    }

    public void stop() {
        System.clearProperty("laundry.api.url");
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's worker threads post back to it). */
    public static <T> T await(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, as an Intent. */
    public static Intent nextStarted(Application app) throws InterruptedException {
        return await(() -> Shadows.shadowOf(app).getNextStartedActivity());
    }

    public static <A extends android.app.Activity> A launch(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
