package app.util;

/**
 * A mutable text used as an out parameter. The text is read back with toString and starts empty.
 */
public class StringHolder {
    private volatile String text = "";

    public StringHolder() {
    }

    /**
     * A null text is kept as an empty one, so toString never returns null.
     */
    public void setText(String text) {
        this.text = text != null ? text : "";
    }

    @Override
    public String toString() {
        return text;
    }
}
