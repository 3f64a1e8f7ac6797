/*
 * Turns comma-separated key=value text into a map, e.g. "a=1, b" gives a→"1" and b→"".
 */
package app.bluetooth;

import java.util.HashMap;
import java.util.Map;

final class KeyValuePayload {
    private final Map map = new HashMap<>();

    KeyValuePayload(byte[] data) {
        StringBuilder sb = new StringBuilder();

        for (byte ch : data) {
            // Bytes are signed, so 0x80..0xFF are negative and become spaces, like control
            // characters do.
            if (ch >= 0x20) {
                sb.append((char)ch);
            } else {
                sb.append(" ");
            }
        }

        String[] arr = sb.toString().trim().split(",");

        for (String item : arr) {
            String[] part = item.split("=");

            // An item without exactly one '=' keeps only the text before its first '=', with an
            // empty value. Empty input yields a single "" key, and a later duplicate overwrites an
            // earlier one.
            if (part.length == 2) {
                map.put(part[0].trim(), part[1].trim());
            } else {
                map.put(part[0].trim(), "");
            }
        }
    }

    public Map getMap() {
        return map;
    }
}
