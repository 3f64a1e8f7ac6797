// Stands in for the phone's camera under zxing-android-embedded's BarcodeView, whose preview never
// starts where there is no camera (Robolectric, the app's host here). It makes one preview frame
// (NV21, as a camera gives) that shows a QR code of the given text, made with zxing's encoder, runs
// the decoder the screen configured on the view (its DecoderFactory) over it, and hands the result to
// the view's result handler as the library's decoder thread does. The view then calls the screen's
// own callback only if the screen started decoding.
package stubs.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import java.util.HashMap;

public final class CameraFrameStandIn {
    private static final int SIZE = 400;

    /** Shows the view's camera a QR code of {@code text}; false if the view's decoder found nothing in the frame. */
    public static boolean showQrCode(BarcodeView view, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        byte[] nv21 = new byte[SIZE * SIZE * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                nv21[y * SIZE + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        SourceData frame = new SourceData(nv21, SIZE, SIZE, ImageFormat.NV21, 0);
        frame.setCropRect(new Rect(0, 0, SIZE, SIZE));
        Result result = view.getDecoderFactory().createDecoder(new HashMap<>()).decode(frame.createSource());
        if (result == null) {
            return false;
        }
        java.lang.reflect.Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        Message message = Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(result, frame));
        message.sendToTarget();
        return true;
    }
}
