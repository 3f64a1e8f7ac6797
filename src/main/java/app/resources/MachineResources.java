/*
 * Drawable resource ids for machine pictures: three picture tiers for each of washer, dryer and
 * other, idle and busy pictures for category rows, and pictures for each kind of load. Callers
 * pick a constant by machine type or busy state; the class holds no logic.
 */
package app.resources;

import com.rentedex.laundrylink.R;

/**
 * Drawable ids for machine pictures, by machine type and, for category rows, by busy state.
 */
public abstract class MachineResources {
    /**
     * The primary, secondary and tertiary groups each hold one picture per type, in the same
     * washer, dryer, other order.
     */
    public static final int washerPrimary = R.drawable.machine_washer_primary;
    public static final int dryerPrimary = R.drawable.machine_dryer_primary;
    public static final int otherPrimary = R.drawable.machine_other_primary;

    public static final int washerSecondary = R.drawable.machine_washer_secondary;
    public static final int dryerSecondary = R.drawable.machine_dryer_secondary;
    public static final int otherSecondary = R.drawable.machine_other_secondary;

    public static final int washerTertiary = R.drawable.machine_washer_tertiary;
    public static final int dryerTertiary = R.drawable.machine_dryer_tertiary;
    public static final int otherTertiary = R.drawable.machine_other_tertiary;

    /**
     * The category pictures come in idle and busy pairs for washers, dryers and mixed rows.
     */
    public static final int washersIdle = R.drawable.category_washers_idle;
    public static final int washersBusy = R.drawable.category_washers_busy;
    public static final int dryersIdle = R.drawable.category_dryers_idle;
    public static final int dryersBusy = R.drawable.category_dryers_busy;
    public static final int mixedIdle = R.drawable.category_mixed_idle;
    public static final int mixedBusy = R.drawable.category_mixed_busy;

    /**
     * The load pictures cover more kinds than the tiers above, with separate standard dryer, vtm
     * and washer-dryer pictures.
     */
    public static final int standardDryerLoad = R.drawable.machine_standard_dryer;
    public static final int washerLoad = R.drawable.machine_washer;
    public static final int dryerLoad = R.drawable.machine_dryer;
    public static final int vtmLoad = R.drawable.machine_vtm;
    public static final int washerDryerLoad = R.drawable.machine_washer_dryer;
    public static final int otherLoad = R.drawable.machine_other;
}
