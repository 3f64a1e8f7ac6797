/*
 * Tests signed-in screens that talk to the server: deleting the account in a WebView, sending a
 * referral, and adding value through an amount picker and a payment page. WebPage wraps each
 * WebView, so a test can wait for the loaded URL, answer with the page text, post form data and
 * call the JavaScript bridge as the page would. setUp logs in the same account before every test.
 * follow checks the next started intent's class and builds that activity from it. Card balances
 * are read back from the server to show whether a payment credited the card.
 */
package com.rentedex.laundrylink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.aigestudio.wheelpicker.WheelPicker;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.usersession.UserSession;

import app.dialogs.ProgressDialog;
import app.laundry.ThreadUtils;
import app.util.ObjectHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import testing.AppTest;
import testing.Backend;
import testing.Dialogs;
import stubs.web.WebPage;

/** The signed-in account screens: delete in a web page, refer a friend, add value. */
@RunWith(RobolectricTestRunner.class)
public class SignedInScreensTest extends AppTest {
    /**
     * Card whose balance the add-value tests read from the server; it is at 25 before any payment,
     * as the cancelled-payment test asserts.
     */
    private static final String ALICE_CARD = "c0000000-0000-4000-8000-000000000001";

    @Before
    public void setUp() throws Exception {
        logIn("alice@example.com", "alice-pass");
    }

    private static View clickable(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /**
     * Consumes the next started intent, checks that it targets the given class, and builds and
     * sets up that activity from it, so the new screen gets the intent's extras.
     */
    private <A extends Activity> A follow(Class<A> type) throws Exception {
        Intent next = Backend.nextStarted(app);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void deleteInTheWebPageEndsTheAccount() throws Exception {
        // Settings' item opening this screen and the app's reset on OK: MainMenuTest.
        DeleteAccountWebActivity screen = Robolectric.buildActivity(DeleteAccountWebActivity.class).setup().get();

        WebPage page = new WebPage(screen.findViewById(R.id.deleteAccountWebView));
        // The WebView loads asynchronously, so the URL is polled; it must be the API's
        // DeleteAccountPage with a token in the query.
        Backend.await(() -> page.url() != null);
        assertTrue(page.url().startsWith(System.getProperty("laundry.api.url") + "/DeleteAccountPage?token="));
        // The page's request is answered and its form posted; the server replies Deleted, and the
        // bridge call executeAccountDeleted then plays the page's part.
        page.answerWithPageText();
        assertEquals("Deleted", page.post(""));
        page.callBridge("executeAccountDeleted");
        Backend.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        // Logging in again with the old password must now fail with InvalidLogin, showing the
        // server removed the account.
        assertEquals(UserSession.LoginStatus.InvalidLogin, app.getUserSession().login("alice@example.com", "alice-pass", new ObjectHolder<>(null)));
    }

    @Test
    public void leavingTheDeletePageReturnsCancelled() throws Exception {
        DeleteAccountWebActivity screen = Robolectric.buildActivity(DeleteAccountWebActivity.class).setup().get();
        WebPage page = new WebPage(screen.findViewById(R.id.deleteAccountWebView));
        Backend.await(() -> page.url() != null);
        page.answerWithPageText();
        // Leaving the page with back finishes the screen with RESULT_CANCELED while the server
        // still has the account.
        screen.getOnBackPressedDispatcher().onBackPressed();
        Backend.await(screen::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(screen).getResultCode());
        assertTrue(backend.server.hasUser("alice@example.com"));
    }

    @Test
    public void referAFriendOnceAndNotTwice() throws Exception {
        ReferralCodeActivity refer = Robolectric.buildActivity(ReferralCodeActivity.class).setup().get();
        EditText address = refer.findViewById(R.id.CodeData);
        View send = refer.findViewById(R.id.Send);
        // Send stays disabled for the user's own address and for an address without a top-level
        // domain, and becomes enabled for a distinct, well-formed address.
        address.setText("alice@example.com");
        assertFalse(send.isEnabled());
        address.setText("frank@example");
        assertFalse(send.isEnabled());
        address.setText("frank@example.com");
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals(app.getString(R.string.RefSucMsg), Dialogs.message());
        // The server records the referred address as the first referral; OK on the success dialog
        // finishes the screen.
        assertEquals("frank@example.com", backend.server.getReferrals().get(0).get("Email").getAsString());
        Dialogs.ok();
        assertTrue(refer.isFinishing());

        // A fresh screen sending the same address gets the duplicate-email message, and the server
        // still holds one referral.
        refer = Robolectric.buildActivity(ReferralCodeActivity.class).setup().get();
        ((EditText) refer.findViewById(R.id.CodeData)).setText("frank@example.com");
        refer.findViewById(R.id.Send).performClick();
        assertEquals(app.getString(R.string.RefFailDupEmlMsg), Dialogs.message());
        assertEquals(1, backend.server.getReferrals().size());
    }

    @Test
    public void addValueFromTheMainScreenPaysAndTheNewMainScreenEndsItsRefresh() throws Exception {
        // Two vends plus the one add value below are what make the refresh end with the rate
        // prompt checked at the end.
        app.getUserSession().getRateCounters().TotalVends = 2;
        // The result's new main screen clears the task: the older one goes after the new one's refresh
        // has taken the listeners, before they are told (a phone gives no order between the two).
        ObjectHolder<ActivityController<MainActivity>> older = new ObjectHolder<>(null);
        // On an event with code 1, the listener destroys the older main screen on the main thread,
        // unless it is already destroyed.
        app.addListener(e -> {
            if (e.code == 1 && !older.getValue().get().isDestroyed())
                ThreadUtils.postAndWait(() -> older.getValue().pause().stop().destroy());
            return true;
        });
        // Assigned right after the listener is added; the listener reads it only when an event
        // with code 1 arrives.
        older.setValue(Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup());
        AddValueActivity amounts = Robolectric.buildActivity(AddValueActivity.class).setup().get();
        WheelPicker picker = amounts.findViewById(R.id.addvalueamountPicker);
        // Balance 25: 5, 10, 20 and 40 keep it under 99.99.
        assertEquals(4, picker.getData().size());
        // Index 1 of the offered amounts 5, 10, 20 and 40 is 10, which reaches the pay screen as
        // the Amount extra.
        picker.setValue(1);
        amounts.findViewById(R.id.addvalueconfirmButton).performClick();
        AddValueWebActivity pay = follow(AddValueWebActivity.class);
        assertEquals(10.0, pay.getIntent().getDoubleExtra("Amount", 0), 0);

        WebPage page = new WebPage(pay.findViewById(R.id.brwPayment));
        Backend.await(() -> page.url() != null);
        // The payment page is MobilePay.aspx, opened with a revalue session id.
        assertTrue(page.url().contains("/MobilePay.aspx?revalue_session_id="));
        page.answerWithPageText();
        // Posting the pay action returns a state string that goes to executeNotification as the
        // page would send it; then the screen shows success, the card goes from 25 to 35 and
        // TotalAddFunds becomes 1.
        String state = page.post("&action=pay");
        page.callBridge("executeNotification", state);
        Backend.idle();
        assertEquals(app.getString(R.string.finished_success), ((TextView) pay.findViewById(R.id.lblMessage)).getText().toString());
        assertEquals(35.0, backend.server.getCardBalance(ALICE_CARD), 0.001);
        assertEquals(1, app.getUserSession().getRateCounters().TotalAddFunds);

        // Moving the main looper on by 60 s lets the pay screen's delayed step run: it starts
        // MainActivity and finishes.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        Intent next = Backend.nextStarted(app);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(pay.isFinishing());
        // The main screen reloads the account when it opens with the refresh flag set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Backend.await(() -> find(main.findViewById(R.id.main_header), "$35.00"));
        // Two vends and one add value: the refresh ends with the rate prompt, its progress dialog closed.
        dialogText(app.getString(R.string.rate_prompt_title));
        // Once the rate prompt is up, no ProgressDialog may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void amountsStopBelowTheBalanceCapAndNoneLeftShowsItsDialog() throws Exception {
        logIn("alice@example.com", "alice-pass");
        // At a balance of 60, adding 5, 10 or 20 stays under 99.99, but 60 + 40 = 100 does not, so
        // three amounts are offered.
        app.getUserSession().getAccount().Balance = 60.0;
        List<?> offered = ((WheelPicker) Robolectric.buildActivity(AddValueActivity.class).setup().get()
                .findViewById(R.id.addvalueamountPicker)).getData();
        assertEquals(3, offered.size());

        // At 95, even the smallest amount gives 100, so nothing is offered; the screen shows its
        // dialog, and the neutral button finishes it.
        app.getUserSession().getAccount().Balance = 95.0;
        AddValueActivity none = Robolectric.buildActivity(AddValueActivity.class).setup().get();
        assertEquals(app.getString(R.string.addvalue_no_amounts_message), Dialogs.message());
        Dialogs.tap(android.content.DialogInterface.BUTTON_NEUTRAL);
        assertTrue(none.isFinishing());
    }

    @Test
    public void theChosenAmountStaysWhenTheScreenIsRecreated() throws Exception {
        // Index 2 is chosen, then the controller recreates the activity; the new instance must
        // restore the picker to that position.
        ActivityController<AddValueActivity> screen = Robolectric.buildActivity(AddValueActivity.class).setup();
        ((WheelPicker) screen.get().findViewById(R.id.addvalueamountPicker)).setValue(2);
        screen.recreate();
        assertEquals(2, ((WheelPicker) screen.get().findViewById(R.id.addvalueamountPicker)).getCurrentItemPosition());
    }

    @Test
    public void aDeclinedOrCancelledPaymentPicksItsMessageAndCreditsNothing() throws Exception {
        Intent intent = new Intent(app, AddValueWebActivity.class).putExtra("Amount", 10.0);
        AddValueWebActivity pay = Robolectric.buildActivity(AddValueWebActivity.class, intent).setup().get();
        WebPage page = new WebPage(pay.findViewById(R.id.brwPayment));
        Backend.await(() -> page.url() != null);
        page.answerWithPageText();
        // Posting the cancel action gives a state that makes the screen show the cancelled
        // message; the card stays at 25 and TotalAddFunds is not 1.
        page.callBridge("executeNotification", page.post("&action=cancel"));
        Backend.idle();
        assertEquals(app.getString(R.string.finished_cancelled), ((TextView) pay.findViewById(R.id.lblMessage)).getText().toString());
        assertEquals(25.0, backend.server.getCardBalance(ALICE_CARD), 0.001);
        assertNotEquals(1, app.getUserSession().getRateCounters().TotalAddFunds);
    }
}
