package app.util;

/**
 * A mutable boolean, used as an out parameter or a flag shared between threads.
 */
public class BooleanHolder {
    private volatile boolean value;

    /**
     * Starts false.
     */
    public BooleanHolder() {
        this(false);
    }

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
