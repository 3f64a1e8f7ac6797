package qrcode;

import android.content.Context;

import app.util.StringHolder;

import crypto.CryptoUtils;

/**
 * Reads a machine's QR code. The scanned text is encrypted like the location codes
 * (CryptoUtils.decrypt) and holds the database ID, the serial number and the label, separated by
 * '|'.
 */
public abstract class QrCodeParser {
    /**
     * @return false if the text cannot be decrypted or holds fewer than three fields; the holders
     *         are then left as they were
     */
    public static boolean parse(Context context, String text, StringHolder databaseId, StringHolder serialNumber, StringHolder label) {
        String decrypted;
        try {
            decrypted = CryptoUtils.decrypt(context, text);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        String[] fields = decrypted.split("\\|", -1);
        if (fields.length < 3) {
            return false;
        }
        databaseId.setText(fields[0]);
        serialNumber.setText(fields[1]);
        label.setText(fields[2]);
        return true;
    }
}
