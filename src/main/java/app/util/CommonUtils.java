package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

/**
 * Small static helpers shared by the whole app: dates and times, numbers and hex, text checks and
 * formats, Android compatibility calls, locking and error reporting.
 */
public abstract class CommonUtils {
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final String NIL_UUID = "00000000-0000-0000-0000-000000000000";
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Password length required by login, the same 8 that registration checks.
     */
    private static final int MINIMUM_PASSWORD_LENGTH = 8;

    // ---- Locking

    /**
     * Takes the lock, waiting as long as it takes; an interrupt does not end the wait.
     */
    public static void lock(Lock lock) {
        lock.lock();
    }

    /**
     * Same as lock.
     */
    public static void awaitUninterruptibly(Lock lock) {
        lock.lock();
    }

    // ---- Dates and times

    /**
     * Gson's default Date text, "Jan 2, 2024, 3:04:05 PM" (the exact text depends on the
     * platform), in the default time zone. It parses what it formats, to the second.
     */
    public static DateFormat createUsDateFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
    }

    /**
     * ISO 8601 in UTC with milliseconds, "2024-05-01T13:45:00.000Z". Used for dates sent to and
     * read from the server.
     */
    public static DateFormat createIsoUtcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @return whole seconds from start to end, negative when end is earlier; fractions are cut
     */
    public static long secondsBetween(Date start, Date end) {
        return millisBetween(start, end) / 1000L;
    }

    /**
     * @return milliseconds from start to end, negative when end is earlier
     */
    public static long millisBetween(Date start, Date end) {
        return end.getTime() - start.getTime();
    }

    public static double toMillis(double seconds) {
        return seconds * 1000.0;
    }

    public static double toSeconds(long millis) {
        return millis / 1000.0;
    }

    /**
     * @return value minus amount, or 0 when that would be negative
     */
    public static long subtractClamped(long value, long amount) {
        long result = value - amount;
        return result > 0 ? result : 0;
    }

    // ---- Numbers, bytes and hex

    public static int toUnsignedInt(byte value) {
        return value & 0xFF;
    }

    /**
     * @return the amount in cents, rounded to the nearest cent
     */
    public static int toCents(double amount) {
        return (int) Math.round(amount * 100.0);
    }

    public static byte[] toByteArray(List<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes.get(i);
        }
        return result;
    }

    /**
     * @return two upper case hex digits per byte, empty for null
     */
    public static String toHexChars(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Same as toHexChars.
     */
    public static String toHexString(byte[] bytes) {
        return toHexChars(bytes);
    }

    /**
     * Reads two hex digits (either case) per byte; null gives no bytes.
     *
     * @throws NumberFormatException if the text holds a non-hex character or an odd count
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            throw new NumberFormatException("Odd number of hex digits");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static boolean regionMatches(byte[] first, int firstOffset, byte[] second, int secondOffset, int length) {
        if (first == null || second == null || firstOffset < 0 || secondOffset < 0 || length < 0
                || firstOffset + length > first.length || secondOffset + length > second.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (first[firstOffset + i] != second[secondOffset + i]) {
                return false;
            }
        }
        return true;
    }

    // ---- Parsing

    /**
     * @return the number in text (surrounding blanks allowed), or fallback if there is none
     */
    public static int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * @param result Gets the Integer when the text is a number, else is left alone
     * @return true if the text is a number
     */
    public static boolean parseIntInto(String text, ObjectHolder result) {
        try {
            result.setValue(Integer.valueOf(Integer.parseInt(text.trim())));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param result Gets the Double when the text is a number, else is left alone
     * @return true if the text is a number
     */
    public static boolean parseDoubleInto(String text, ObjectHolder result) {
        try {
            result.setValue(Double.valueOf(Double.parseDouble(text.trim())));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Checks

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean hasMinimumLength(String password) {
        return password != null && password.length() >= MINIMUM_PASSWORD_LENGTH;
    }

    /**
     * @return true for a UUID in its 36-character text form, the nil UUID included
     */
    public static boolean isUuid(String text) {
        return text != null && UUID_PATTERN.matcher(text).matches();
    }

    /**
     * @return true for a UUID that is not the nil UUID
     */
    public static boolean isNonNilUuid(String text) {
        return isUuid(text) && !NIL_UUID.equals(text);
    }

    /**
     * Same as isNonNilUuid.
     */
    public static boolean isValidId(String text) {
        return isNonNilUuid(text);
    }

    // ---- Text formats

    /**
     * @return the amount with a dollar sign and two decimals, no grouping: "$1234.50"
     */
    public static String formatCurrency(double amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }

    public static String formatInteger(int value) {
        return String.format(Locale.US, "%d", value);
    }

    /**
     * The account number as shown to the user and in support mail; null shows as "0".
     */
    public static String formatUuid(String accountNumber) {
        return accountNumber != null ? accountNumber.trim() : "0";
    }

    /**
     * @return the dialable characters of the number (digits, plus and the like), empty for null
     */
    public static String normalizePhoneDigits(String phone) {
        return PhoneNumberUtils.normalizeNumber(phone != null ? phone : "");
    }

    /**
     * @return the number in US style, "(555) 010-0123", or as given when it cannot be formatted
     */
    public static String formatPhoneNumber(String phone) {
        String formatted = PhoneNumberUtils.formatNumber(phone, "US");
        return formatted != null ? formatted : phone;
    }

    /**
     * Formats the string resource with the arguments and reads the result as HTML.
     */
    public static Spanned formatHtmlResource(Context context, int resourceId, Object... arguments) {
        String html = context.getString(resourceId, arguments);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    // ---- Android

    /**
     * @return the whole raw resource as UTF-8 text, or an empty text (reported) if it cannot be read
     */
    public static String readRawResource(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }

    /**
     * @return this app's package info, or null if it cannot be had
     */
    public static PackageInfo getPackageInfoSafe(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as getPackageInfoSafe.
     */
    public static PackageInfo getPackageInfo(Context context) {
        return getPackageInfoSafe(context);
    }

    /**
     * Bundle.getParcelable with the type-safe call from API 34 on (the API 33 one can fail).
     */
    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> T getParcelableCompat(Bundle bundle, String key, Class<T> type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return bundle.getParcelable(key, type);
        }
        return type.cast(bundle.getParcelable(key));
    }

    /**
     * Intent.getSerializableExtra with the type-safe call from API 34 on (the API 33 one can fail).
     */
    @SuppressWarnings("deprecation")
    public static <T extends Serializable> T getSerializableExtraCompat(Intent intent, String key, Class<T> type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return intent.getSerializableExtra(key, type);
        }
        return type.cast(intent.getSerializableExtra(key));
    }

    /**
     * Parcel.readParcelable with the type-safe call from API 34 on (the API 33 one can fail).
     */
    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> T readParcelable(Parcel parcel, ClassLoader loader, Class<T> type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return parcel.readParcelable(loader, type);
        }
        return type.cast(parcel.readParcelable(loader));
    }

    // ---- Error reporting

    /**
     * Records the message as a non-fatal error.
     */
    public static void reportError(String message) {
        FirebaseCrashlytics.getInstance().recordException(new Exception(message));
    }

    /**
     * Same as reportError.
     */
    public static void logError(String message) {
        reportError(message);
    }
}
