/*
 * Android string resource ids, one constant per machine type and wording. Code can pick a type's
 * name by field instead of by resource name. The short, detailed and menu groups each cover the
 * washer, the dryer and the generic machine, and the standard dryer also has short and detailed
 * names. Only the dryer and the washer-dryer have article names.
 */
package machines;

import com.rentedex.laundrylink.R;

/**
 * String ids for machine type names: the short name, the detailed name, the article name and the
 * menu name.
 */
public abstract class MachineTypeStrings {
    public static final int standardDryerName = R.string.machine_type_standard_dryer;
    public static final int washerName = R.string.machine_type_washer;
    public static final int dryerName = R.string.machine_type_dryer;
    public static final int machineName = R.string.machine_type_machine;

    public static final int dryerArticleName = R.string.machine_article_dryer;
    public static final int washerDryerArticleName = R.string.machine_article_washer_dryer;

    public static final int standardDryerDetailedName = R.string.machine_detailed_standard_dryer;
    public static final int washerDetailedName = R.string.machine_detailed_washer;
    public static final int dryerDetailedName = R.string.machine_detailed_dryer;
    public static final int machineDetailedName = R.string.machine_detailed_machine;

    public static final int washerMenuName = R.string.machine_menu_washer;
    public static final int dryerMenuName = R.string.machine_menu_dryer;
    public static final int machineMenuName = R.string.machine_menu_machine;
}
