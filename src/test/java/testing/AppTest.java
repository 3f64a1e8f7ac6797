package testing;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.activities.MainActivity;
import com.rentedex.laundrylink.usersession.UserSession;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.util.ObjectHolder;

/** Each test starts as a new process of the app on the test host, against its own stand-in server. */
public abstract class AppTest {
    protected SharedApplication app;
    protected Backend backend;

    @Before
    public void startApp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        TestSetup.host(app);
        TestSetup.newProcess();
        backend = new Backend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void logIn(String email, String password) {
        assertEquals(UserSession.LoginStatus.Success, app.getUserSession().login(email, password, new ObjectHolder<>(null)));
    }

    /** The text view under v that shows exactly that text, or null. */
    protected static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The latest dialog once it shows that text, and that text's view. */
    protected static View dialogText(String text) throws Exception {
        return Backend.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        });
    }

    protected MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }
}
