/*
 * Drives the app's start-up and log-in screens against the test backend and checks where each
 * account ends up. Each test launches the splash screen and takes the activity it starts next,
 * expecting the log-in screen when there is no session. It then fills the two fields and clicks
 * the button, and reads the next started activity, the shown dialog or the saved session.
 * TestSetup.newProcess restarts the app over the session file in the files directory, so a second
 * splash launch shows whether the session was restored.
 */
package com.rentedex.laundrylink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import app.laundry.AppConfig;

import com.rentedex.laundrylink.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTest;
import testing.Backend;
import testing.TestSetup;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppTest {
    /**
     * Asserts that the splash screen hands off to LoginActivity, then launches that very intent so
     * the returned activity gets the extras the splash gave it.
     */
    private LoginActivity startWithoutSession() throws Exception {
        Backend.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        Intent next = Backend.nextStarted(app);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Backend.launch(LoginActivity.class, next);
    }

    private void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginWindow_loginButton).performClick();
    }

    /**
     * Polls until the latest dialog is showing and returns the text of its standard message view.
     * A dialog that exists but was already dismissed counts as none, so an earlier closed dialog
     * is never read.
     */
    private static String dialogMessage() throws Exception {
        TextView message = Backend.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(android.R.id.message) : null;
        });
        return message.getText().toString();
    }

    @Test
    public void logInOpensMainAndTheSavedSessionSkipsLogInNextTime() throws Exception {
        LoginActivity login = startWithoutSession();
        logIn(login, "alice@example.com", "alice-pass");
        assertEquals(MainActivity.class.getName(), Backend.nextStarted(app).getComponent().getClassName());
        assertEquals("Maple Street Laundromat", app.getUserSession().getLocationName());

        // The restarted process has only what was written to disk, so reaching MainActivity proves
        // the session was persisted and not just held in memory.
        TestSetup.newProcess();
        Backend.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        assertEquals(MainActivity.class.getName(), Backend.nextStarted(app).getComponent().getClassName());
    }

    @Test
    public void tamperedSessionFileMeansLogInAgain() throws Exception {
        logIn("alice@example.com", "alice-pass");
        java.io.File file = new java.io.File(app.getFilesDir(), "user.session");
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // Swapping between two letters always changes the byte: an 'A' becomes 'B' and anything
        // else becomes 'A'. The file must be longer than ten bytes.
        bytes[10] = (byte) (bytes[10] == 'A' ? 'B' : 'A');
        java.nio.file.Files.write(file.toPath(), bytes);
        TestSetup.newProcess();
        // The assertion inside startWithoutSession is the check here: the altered file must be
        // rejected and the splash must route to log-in.
        startWithoutSession();
    }

    @Test
    public void wrongPasswordShowsInvalidLogin() throws Exception {
        logIn(startWithoutSession(), "alice@example.com", "wrong-password");
        assertEquals(app.getString(R.string.login_invalidLoginError_message), dialogMessage());
        assertFalse(app.getUserSession().isLoggedIn());
    }

    @Test
    public void malformedEmailIsRefusedByTheScreen() throws Exception {
        LoginActivity login = startWithoutSession();
        logIn(login, "not-an-email", "alice-pass");
        assertEquals(app.getString(R.string.login_invalidEmailError_message), dialogMessage());
        // The email is refused on the screen itself, so no activity is started at all.
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void disabledAccountShowsSupportContacts() throws Exception {
        logIn(startWithoutSession(), "bob@example.com", "bob-pass");
        assertEquals(app.getString(R.string.login_accountDisabled_message), dialogMessage());
        assertEquals("help@oak-laundry.example", app.getUserSession().getSupportEmail());
        // Non-digits are stripped first, so spacing, brackets or a country prefix in the stored
        // number don't matter; only the trailing digits are compared.
        assertTrue(app.getUserSession().getSupportPhone().replaceAll("\\D", "").endsWith("2175550102"));
    }

    @Test
    public void accountWithoutLocationMustChooseOne() throws Exception {
        logIn(startWithoutSession(), "carol@example.com", "carol-pass");
        Intent next = Backend.nextStarted(app);
        assertEquals(ChangeLocationActivity.class.getName(), next.getComponent().getClassName());
        // The default of false means a missing extra fails the check, so the choice is proven to
        // be required.
        assertTrue(next.getBooleanExtra("MustChooseLocation", false));
    }

    @Test
    public void contactButtonOffersThePrivacyPolicy() throws Exception {
        LoginActivity login = startWithoutSession();
        login.findViewById(R.id.loginWindow_contactButton).performClick();
        assertEquals(app.getString(R.string.login_contact_policy_message), dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = Backend.nextStarted(app);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppConfig.getPrivacyPolicyUrl(), view.getDataString());
    }
}
