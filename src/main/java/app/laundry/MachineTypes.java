/*
 * Classifies machine type strings by case-insensitive equality and maps them, sometimes together
 * with the price, to localized names from MachineTypeStrings. The name methods test for the
 * standard dryer before the plain dryer, because a standard dryer also passes isDryer.
 */
package app.laundry;

import android.content.Context;

import machines.MachineTypeStrings;

public abstract class MachineTypes {
    public static boolean isDryer(String type) {
        return type.equalsIgnoreCase("Dryer");
    }

    public static boolean isStandardDryer(String type, double price) {
        // The price must equal 99.98 exactly as a double, so a value computed as 99.980001 does
        // not count.
        return type.equalsIgnoreCase("Dryer") && price == 99.98D;
    }

    public static boolean isVtm(String type) {
        return type.equalsIgnoreCase("VTM");
    }

    public static boolean isWasher(String type) {
        return type.equalsIgnoreCase("Washer");
    }

    public static boolean isWasherDryer(String type) {
        return type.equalsIgnoreCase("WasherDryer");
    }

    public static String getDisplayName(Context context, String type, double price) {
        // For example, ("dryer", 99.98) gives the standard dryer name and ("Dryer", 1.5) the dryer
        // name. "WasherDryer" gives the generic machine name, since isWasher needs an exact match.
        return isStandardDryer(type, price) ? context.getString(MachineTypeStrings.standardDryerName) : (isWasher(type) ? context.getString(MachineTypeStrings.washerName) : (isDryer(type) ? context.getString(MachineTypeStrings.dryerName) : context.getString(MachineTypeStrings.machineName)));
    }

    public static String getDetailedName(Context context, String type, double price, boolean showArticleTypes) {
        // With showArticleTypes set, only dryers and washer-dryers get a name; every other type,
        // washers included, yields an empty string.
        return showArticleTypes ? (isDryer(type) ? context.getString(MachineTypeStrings.dryerArticleName) : (isWasherDryer(type) ? context.getString(MachineTypeStrings.washerDryerArticleName) : "")) : (isStandardDryer(type, price) ? context.getString(MachineTypeStrings.standardDryerDetailedName) : (isWasher(type) ? context.getString(MachineTypeStrings.washerDetailedName) : (isDryer(type) ? context.getString(MachineTypeStrings.dryerDetailedName) : context.getString(MachineTypeStrings.machineDetailedName))));
    }

    public static String getMenuName(Context context, String type) {
        return isWasher(type) ? context.getString(MachineTypeStrings.washerMenuName) : (isDryer(type) ? context.getString(MachineTypeStrings.dryerMenuName) : context.getString(MachineTypeStrings.machineMenuName));
    }
}
