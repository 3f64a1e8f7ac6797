package laundry.work;

// Icon resource ids
public abstract class IconIds {
    /**
     * Fixed literals stay correct only while the build assigns these same resource ids.
     */
    public final static int iconReady = 2131231019;

    public final static int iconBusy = 2131231110;

    public final static int iconDefault = 2131231127;
    public final static int iconStopped = 2131231130;
}
