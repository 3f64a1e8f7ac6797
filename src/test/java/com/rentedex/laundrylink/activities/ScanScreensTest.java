/*
 * Tests the QR scanning path. A screen is touched to open BarcodeScannerActivity,
 * CameraFrameStandIn feeds a frame holding the code, and returnResult hands the scanner's result
 * back to the screen that opened it. Store and machine codes are built with CryptoUtils.encrypt
 * from fields joined by '|', so the tests check that each screen decrypts and splits them. Other
 * cases cover a code that does not decrypt, a back press in the scanner and a refused camera
 * permission. Every test except the last grants the camera before the scanner opens.
 */
package com.rentedex.laundrylink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;


import com.journeyapps.barcodescanner.BarcodeView;
import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.barcodescanner.activities.BarcodeScannerActivity;

import crypto.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.camera.CameraFrameStandIn;
import testing.AppTest;
import testing.Backend;
import testing.Dialogs;

/** Scanning QR codes: linking the account to a laundry and reading a machine's code, through the scanner screen. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        logIn("carol@example.com", "carol-pass");
    }

    /** Touches the screen, which opens the scanner; gives the scanner screen. */
    private BarcodeScannerActivity touchToScan(Activity screen, int root) throws Exception {
        // A single ACTION_DOWN at (10, 10), with equal down and event times, is what makes the
        // screen start the scanner; no ACTION_UP is sent.
        long now = SystemClock.uptimeMillis();
        screen.findViewById(root).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent scan = Backend.nextStarted(app);
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The started intent is passed into a real scanner activity, so the scanner runs with the
        // formats and extras the screen asked for.
        return Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
    }

    /** The scanner's result goes back to the screen that opened it. */
    private static void returnResult(Activity scanner, Activity screen) {
        // The scanner must already have finished; receiveResult pairs the result with the request
        // through the intent the scanner was started with, and idle lets the screen handle it.
        assertTrue(scanner.isFinishing());
        Shadows.shadowOf(screen).receiveResult(scanner.getIntent(), Shadows.shadowOf(scanner).getResultCode(), Shadows.shadowOf(scanner).getResultIntent());
        Backend.idle();
    }

    private static void show(BarcodeScannerActivity scanner, String text) throws Exception {
        // showQrCode reports whether the view took the frame; the assertion fails early if the
        // scanner is not decoding.
        assertTrue(CameraFrameStandIn.showQrCode(scanner.findViewById(R.id.zxing_barcode_scanner), text));
        Backend.idle();
    }

    @Test
    public void aScannedStoreCodeLinksTheAccountAndRestartsAtSplash() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LinkAccountToLocationActivity link = Robolectric.buildActivity(LinkAccountToLocationActivity.class).setup().get();
        BarcodeScannerActivity scanner = touchToScan(link, R.id.linkAccountToLocationMainLayout);
        // After decrypting the code, the link screen saves the account's store on the server and
        // restarts at Splash; the next assertions check the saved location id and the session's
        // store name.
        show(scanner, CryptoUtils.encrypt(app, "d0000000-0000-4000-8000-00000000000b|300001"));
        // The scanner reports the code's format in SCAN_RESULT_FORMAT.
        assertEquals("QR_CODE", Shadows.shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
        returnResult(scanner, link);
        assertEquals(SplashActivity.class.getName(), Backend.nextStarted(app).getComponent().getClassName());
        assertEquals("1f0c2a10-0000-4000-8000-000000000003", backend.server.getUserLocationID("carol@example.com"));
        assertEquals("Lakeside Laundry", app.getUserSession().getLocationName());
    }

    @Test
    public void aCodeThatDoesNotDecryptIsABadScanAndCancelFinishes() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LinkAccountToLocationActivity link = Robolectric.buildActivity(LinkAccountToLocationActivity.class).setup().get();
        BarcodeScannerActivity scanner = touchToScan(link, R.id.linkAccountToLocationMainLayout);
        // A plain URL does not decrypt, so the link screen shows the bad-scan dialog and finishes
        // once it is dismissed.
        show(scanner, "https://example.com/not-a-store-code");
        returnResult(scanner, link);
        assertEquals(app.getString(R.string.badScanDesText), Dialogs.message());
        Dialogs.ok();
        assertTrue(link.isFinishing());

        link = Robolectric.buildActivity(LinkAccountToLocationActivity.class).setup().get();
        scanner = touchToScan(link, R.id.linkAccountToLocationMainLayout);
        // Back in the scanner gives RESULT_CANCELED, after which the link screen finishes without
        // changing the account.
        scanner.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(scanner).getResultCode());
        returnResult(scanner, link);
        assertTrue(link.isFinishing());
        // Neither the bad code nor the cancelled scan changes the location the server holds for
        // the account.
        assertEquals("00000000-0000-0000-0000-000000000000", backend.server.getUserLocationID("carol@example.com"));
    }

    @Test
    public void scanningAMachineCodeReturnsItsIds() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanMachineActivity scan = Robolectric.buildActivity(ScanMachineActivity.class).setup().get();
        BarcodeScannerActivity scanner = touchToScan(scan, R.id.scanFrame);
        // The machine code has three '|'-separated fields; ScanMachineActivity must return them as
        // the DatabaseId, SerialNumber and Label extras with RESULT_OK and then finish.
        show(scanner, CryptoUtils.encrypt(app, "d0000000-0000-4000-8000-00000000000a|100002|Washer 2"));
        returnResult(scanner, scan);
        assertTrue(scan.isFinishing());
        Intent result = Shadows.shadowOf(scan).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(scan).getResultCode());
        assertEquals("d0000000-0000-4000-8000-00000000000a", result.getStringExtra("DatabaseId"));
        assertEquals("100002", result.getStringExtra("SerialNumber"));
        assertEquals("Washer 2", result.getStringExtra("Label"));
    }

    @Test
    public void theScannerAsksForTheCameraAndARefusalEndsIt() throws Exception {
        // No camera permission is granted here, so the scanner must request it on start;
        // SCAN_FORMATS limits decoding to QR codes.
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class,
                new Intent(app, BarcodeScannerActivity.class).putExtra("SCAN_FORMATS", "QR_CODE")).setup().get();
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        BarcodeView view = scanner.findViewById(R.id.zxing_barcode_scanner);
        // Before the camera is allowed nothing is decoded.
        CameraFrameStandIn.showQrCode(view, "early");
        // idle gives any decode a chance to run; the scanner must still be open.
        Backend.idle();
        assertTrue(!scanner.isFinishing());
        // A denial passed to the permission callback must end the scanner with RESULT_CANCELED.
        scanner.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(scanner).getResultCode());
    }
}
