/*
 * Runs the account screens under Robolectric against the test Backend. setUp launches the splash
 * screen and then the log-in screen that it starts. Each test taps a log-in button, follows the
 * started intent into the next activity and fills in its form. Results are read from the dialog
 * shown (Dialogs.message, then Dialogs.ok to dismiss it), from the activity's finishing state and
 * result, and from the users and sent e-mails the backend server records.
 */
package com.rentedex.laundrylink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;


import com.rentedex.laundrylink.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testing.AppTest;
import testing.Backend;
import testing.Dialogs;

/** Register, reset the password and delete the account by e-mail, from the log-in screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Backend.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        // The log-in screen is launched with the intent the splash screen started, as in the app's
        // own flow.
        login = Backend.launch(LoginActivity.class, Backend.nextStarted(app));
    }

    /** Taps one of the log-in screen's buttons and opens the screen it starts. */
    private <A extends Activity> A open(int button, Class<A> type) throws Exception {
        login.findViewById(button).performClick();
        Intent next = Backend.nextStarted(app);
        // A wrong button fails here, because the started intent must name exactly the expected
        // activity class.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // fields are typed.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Depth-first search for the first Button under a view, or null if none is found. It finds the
     * password screen's proceed button under its background view.
     */
    private static Button firstButton(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = firstButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void fillRegistration(Activity reg, String first, String email, String password, String confirm) {
        type(reg, R.id.FirstName, first);
        type(reg, R.id.LastName, "Example");
        type(reg, R.id.CodeEmail, email);
        type(reg, R.id.Password, password);
        type(reg, R.id.Confirm, confirm);
        reg.findViewById(R.id.Register).performClick();
        // The screen checks the form 1 ms after the tap.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
    }

    @Test
    public void registerAddsTheUserLogsInAndRestartsAtSplash() throws Exception {
        RegistrationActivity reg = open(R.id.loginWindow_registerButton, RegistrationActivity.class);
        fillRegistration(reg, "Erin", "erin@example.com", "erin-pass1", "erin-pass1");
        // Success shows RegSucMsg. After OK the screen finishes, the server holds the new user and
        // the session is logged in.
        assertEquals(app.getString(R.string.RegSucMsg), Dialogs.message());
        Dialogs.ok();
        assertTrue(reg.isFinishing());
        assertTrue(backend.server.hasUser("erin@example.com"));
        assertTrue(app.getUserSession().isLoggedIn());

        // The registration's result is fed back to the log-in screen, which then starts the splash
        // screen again and finishes itself.
        Shadows.shadowOf(login).receiveResult(reg.getIntent(), Shadows.shadowOf(reg).getResultCode(),
                Shadows.shadowOf(reg).getResultIntent());
        assertEquals(SplashActivity.class.getName(), Backend.nextStarted(app).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aRegistrationStillAnswersWhenTheScreenTurnsMidway() throws Exception {
        login.findViewById(R.id.loginWindow_registerButton).performClick();
        // The controller is kept so that a configuration change can be sent to this same activity.
        org.robolectric.android.controller.ActivityController<RegistrationActivity> screen =
                Robolectric.buildActivity(RegistrationActivity.class, Backend.nextStarted(app)).setup();
        fillRegistration(screen.get(), "Erin", "erin@example.com", "erin-pass1", "erin-pass1");
        android.content.res.Configuration upright = screen.get().getResources().getConfiguration();
        // A landscape configuration is made from the current one by swapping its width and height.
        android.content.res.Configuration turned = new android.content.res.Configuration(upright);
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = upright.screenHeightDp;
        turned.screenHeightDp = upright.screenWidthDp;
        // The change comes after the form was sent, and the success dialog and RESULT_OK must
        // still arrive.
        screen.configurationChange(turned);
        assertEquals(app.getString(R.string.RegSucMsg), Dialogs.message());
        Dialogs.ok();
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void registrationRefusesEachFieldInTurnAndAKnownEmail() throws Exception {
        RegistrationActivity reg = open(R.id.loginWindow_registerButton, RegistrationActivity.class);
        // Each bad form shows its own message, dismissed before the next try. The bad forms are an
        // empty first name, an e-mail without @, a 5-character password against the minimum of 8,
        // and mismatched passwords.
        fillRegistration(reg, "", "erin@example.com", "erin-pass1", "erin-pass1");
        assertEquals(app.getString(R.string.RegEFMsg), Dialogs.message());
        Dialogs.ok();
        fillRegistration(reg, "Erin", "erin.example.com", "erin-pass1", "erin-pass1");
        assertEquals(app.getString(R.string.RegInExMsg), Dialogs.message());
        Dialogs.ok();
        fillRegistration(reg, "Erin", "erin@example.com", "short", "short");
        assertEquals(app.getString(R.string.RegPWShMsg, 8), Dialogs.message());
        Dialogs.ok();
        fillRegistration(reg, "Erin", "erin@example.com", "erin-pass1", "erin-pass2");
        assertEquals(app.getString(R.string.RegMMMsg), Dialogs.message());
        Dialogs.ok();
        // None of the refused forms created the user on the server.
        assertFalse(backend.server.hasUser("erin@example.com"));
        // An e-mail the server already knows shows RegRegMsg, and the screen stays open.
        fillRegistration(reg, "Alice", "alice@example.com", "alice-pass", "alice-pass");
        assertEquals(app.getString(R.string.RegRegMsg), Dialogs.message());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void passwordResetMailsAKnownUserAndRefusesOthers() throws Exception {
        PasswordRecoveryActivity reset = open(R.id.loginWindow_forgotPasswordButton, PasswordRecoveryActivity.class);
        Button proceed = firstButton(reset.findViewById(R.id.passwordRecoveryWindow_background));
        type(reset, R.id.username, "not-an-email");
        proceed.performClick();
        assertEquals(app.getString(R.string.passwordRecoveryWindow_emailError_message), Dialogs.message());
        Dialogs.ok();
        // A malformed address causes no mail to be sent.
        assertEquals(0, backend.server.getSentEmails().size());

        type(reset, R.id.username, "nobody@example.com");
        proceed.performClick();
        assertEquals(app.getString(R.string.passwordRecoveryWindow_resetEmailError_message), Dialogs.message());
        Dialogs.ok();

        // The reset screen is opened again for the known user, and its button is looked up anew.
        reset = open(R.id.loginWindow_forgotPasswordButton, PasswordRecoveryActivity.class);
        type(reset, R.id.username, "alice@example.com");
        firstButton(reset.findViewById(R.id.passwordRecoveryWindow_background)).performClick();
        assertEquals(app.getString(R.string.passwordRecoveryWindow_resetEmailSuccess_message), Dialogs.message());
        assertEquals("alice@example.com", backend.server.getSentEmails().get(0).get("To").getAsString());
    }

    /**
     * Opens the delete screen, submits the address and returns the dialog text. A screen that did
     * not finish gets a "stays: " prefix, so the returned string shows both the message and
     * whether the screen closed.
     */
    private String deleteByEmail(String email) throws Exception {
        DeleteAccountActivity delete = open(R.id.loginWindow_deleteAccountButton, DeleteAccountActivity.class);
        type(delete, R.id.eTxtEmail, email);
        delete.findViewById(R.id.btnSubmit).performClick();
        String message = Dialogs.message();
        Dialogs.ok();
        if (!delete.isFinishing()) message = "stays: " + message;
        return message;
    }

    @Test
    public void deleteByEmailShowsEachResult() throws Exception {
        // A known address deletes the account and mails the user.
        assertEquals(app.getString(R.string.deleteaccount_alert_success_message), deleteByEmail("alice@example.com"));
        assertEquals("alice@example.com", backend.server.getSentEmails().get(0).get("To").getAsString());
        // An unknown address shows the invalid-user message, and a malformed one keeps the screen
        // open.
        assertEquals(app.getString(R.string.deleteaccount_alert_invaliduser_message), deleteByEmail("nobody@example.com"));
        assertEquals("stays: " + app.getString(R.string.deleteaccount_error_invalidemail_message), deleteByEmail("not-an-email"));
        // With the backend stopped, the screen shows the unavailable message.
        backend.stop();
        assertEquals(app.getString(R.string.deleteaccount_alert_unavailable_message), deleteByEmail("alice@example.com"));
        // A new Backend replaces the stopped one in the backend field.
        backend = new Backend();
    }
}
