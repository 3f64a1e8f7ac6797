package app.util;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Classifies the value a WebView returns from evaluateJavascript while a page loads. The value is
 * JSON (a string comes back quoted, a flag as true or false). A page is an error page when its text holds one of the
 * WebView or HTTP error markers below; it is a loaded page when it has other text. A null or empty
 * result is neither, so the caller polls again.
 */
public abstract class WebErrorUtils {
    private static final String[] ERROR_MARKERS = new String[]{
            "net::ERR_",
            "Webpage not available",
            "Web page not available",
            "Service Unavailable",
            "Bad Gateway",
            "Gateway Timeout",
            "Internal Server Error",
            "404 Not Found"
    };

    public static boolean isErrorPage(String jsResult) {
        String text = decode(jsResult);
        if (text.isEmpty()) {
            return false;
        }
        for (String marker : ERROR_MARKERS) {
            if (text.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotErrorPage(String jsResult) {
        return !decode(jsResult).isEmpty() && !isErrorPage(jsResult);
    }

    /**
     * @return the text of the JSON value, empty for null, JSON null or an empty string
     */
    private static String decode(String jsResult) {
        if (jsResult == null) {
            return "";
        }
        Object value;
        try {
            value = new JSONTokener(jsResult).nextValue();
        } catch (Exception e) {
            // Not JSON: the raw text is used as it is.
            return jsResult.trim();
        }
        // A false result (page not ready) counts as no text as well.
        if (value == null || value == JSONObject.NULL || Boolean.FALSE.equals(value)) {
            return "";
        }
        return value.toString().trim();
    }
}
