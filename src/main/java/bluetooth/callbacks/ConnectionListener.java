package bluetooth.callbacks;

import app.util.StringHolder;

public interface ConnectionListener {
    /**
     * Puts the default key for the reader into the holder; false when there is none.
     */
    boolean onKeyManagerSerialNumberKey(StringHolder defaultKey);

    void onKeyManagerInvalidEncryptionKey();
}
