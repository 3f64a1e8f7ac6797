package run;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.rentedex.laundrylink.SharedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import testing.Backend;
import testing.TestSetup;

/**
 * Starts the app in its host: the manifest's launcher activity with the real SharedApplication,
 * against the stand-in server (stubs/backend-data.json). Follows the screens the app opens until one
 * settles, prints which one is shown and saves a screenshot to target/screenshot.png. With
 * -Demail=... -Dpassword=... it signs in on the log-in screen first. Not part of the tests: run it
 * with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        SharedApplication app = ApplicationProvider.getApplicationContext();
        TestSetup.host(app);
        Backend backend = new Backend();
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity shown = start(launch);
            String email = System.getProperty("email");
            if (email != null && shown.findViewById(com.rentedex.laundrylink.R.id.username) != null) {
                ((android.widget.EditText) shown.findViewById(com.rentedex.laundrylink.R.id.username)).setText(email);
                ((android.widget.EditText) shown.findViewById(com.rentedex.laundrylink.R.id.password)).setText(System.getProperty("password", ""));
                shown.findViewById(com.rentedex.laundrylink.R.id.loginWindow_loginButton).performClick();
                Intent next = settle(app);
                if (next != null) shown = start(next);
            }
            for (int i = 0; i < 40; i++) Backend.await(() -> true);
            System.out.println("Shown: " + shown.getClass().getName());
            View root = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            backend.stop();
        }
    }

    /** Launches the activity, then each one it hands on to, until none is started. */
    private static Activity start(Intent intent) throws Exception {
        SharedApplication app = ApplicationProvider.getApplicationContext();
        Activity activity = launch(intent);
        for (Intent next = settle(app); next != null; next = settle(app)) {
            if (next.getComponent() == null) break;
            activity = launch(next);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper for up to 5 s and gives the next activity the app started, if any. */
    private static Intent settle(SharedApplication app) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Backend.await(() -> true);
            Thread.sleep(25);
        }
        return null;
    }
}
