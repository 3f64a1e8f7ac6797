package app.util;

import app.laundry2.Labeled;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes JSON by hand for the getLabel methods of the stored classes. The text must be the same,
 * byte for byte, as a default Gson instance with serializeNulls writes through the serializers in
 * app.serial, because an MD5 of it is checked on load:
 * strings are escaped as Gson's HTML-safe JsonWriter does, numbers and booleans use toString, a
 * null value is written as null, and a Date uses Gson's default text (see formatDateEntry).
 * Each format method returns one "key":value entry without a comma.
 */
public abstract class JsonBuilder {

    /**
     * @return the text as a JSON string literal, or null unquoted for a null text
     */
    public static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                // Gson's HTML-safe escapes, and the two line separators JavaScript rejects.
                case '<':
                case '>':
                case '&':
                case '=':
                case '\'':
                case '\u2028':
                case '\u2029':
                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        sb.append('"');
        return sb.toString();
    }

    public static String formatStringEntry(String key, String value) {
        return quote(key) + ":" + quote(value);
    }

    public static String formatBooleanEntry(String key, Boolean value) {
        return quote(key) + ":" + value;
    }

    public static String formatIntegerEntry(String key, Integer value) {
        return quote(key) + ":" + value;
    }

    /**
     * Double.toString, as Gson writes a double: 1.0, 0.5, 1.0E10.
     */
    public static String formatDoubleEntry(String key, Double value) {
        return quote(key) + ":" + value;
    }

    /**
     * Gson's default Date text, which is CommonUtils.createUsDateFormat, in the default time zone.
     */
    public static String formatDateEntry(String key, Date value) {
        return quote(key) + ":" + formatValue(value);
    }

    /**
     * The date as its number of milliseconds since the epoch.
     */
    public static String formatLongDateEntry(String key, Date value) {
        return quote(key) + ":" + (value != null ? Long.toString(value.getTime()) : "null");
    }

    /**
     * The object writes its own JSON through getLabel.
     */
    public static String formatObjectEntry(String key, Labeled value) {
        return quote(key) + ":" + formatValue(value);
    }

    public static String formatArrayEntry(String key, List<?> values) {
        return quote(key) + ":" + formatValue(values);
    }

    /**
     * Entries in the map's own order, so a TreeMap gives them sorted by key as Gson does.
     */
    public static String formatMapEntry(String key, Map<?, ?> values) {
        return quote(key) + ":" + formatValue(values);
    }

    private static String formatValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Labeled) {
            return ((Labeled) value).getLabel();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            return quote(CommonUtils.createUsDateFormat().format((Date) value));
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            Iterator<?> it = ((List<?>) value).iterator();
            while (it.hasNext()) {
                sb.append(formatValue(it.next()));
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
            return sb.append("]").toString();
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> entry = it.next();
                sb.append(quote(String.valueOf(entry.getKey()))).append(":").append(formatValue(entry.getValue()));
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
            return sb.append("}").toString();
        }
        return quote(value.toString());
    }
}
