package app.machine.ui;

public abstract class ResourceIdHolder {
    /**
     * A fixed literal, so it does not follow renumbered resource ids.
     */
    public static final int resourceId = 2132017468;
}
