package app.util;

import android.util.Base64;

import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

/**
 * Reads fields of server answers. A missing key and a JSON null both read as null.
 */
public abstract class JsonUtils {

    public static String getStringField(JSONObject object, String key) {
        if (object.isNull(key)) {
            return null;
        }
        return object.optString(key);
    }

    /**
     * Server dates are ISO 8601 in UTC with milliseconds, "2024-05-01T13:45:00.000Z" (CommonUtils.createIsoUtcFormat).
     *
     * @throws ParseException if the text is not in that format
     */
    public static Date getDateField(JSONObject object, String key) throws ParseException {
        String text = getStringField(object, key);
        if (text == null) {
            return null;
        }
        return CommonUtils.createIsoUtcFormat().parse(text);
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decodeBase64Field(JSONObject object, String key) {
        String text = getStringField(object, key);
        if (text == null) {
            return null;
        }
        return Base64.decode(text, Base64.DEFAULT);
    }
}
