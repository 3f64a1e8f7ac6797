package app.laundry;

import app.resources.MachineResources;
import com.rentedex.laundrylink.defs.Machine106;

import java.util.ArrayList;

/**
 * Machine Categorizing
 */
public abstract class MachineClassifier {



    /**
     * Returns the primary value for washers, dryers or any other setup type.
     *
     * @param setupType machine type
     * @return value for the passed setupType
     */
    public static int primaryCategory(final String setupType){

        // Washer is tested before dryer, so a type matching both gets the washer value. The
        // secondary and tertiary lookups use the same order.
        if(MachineTypes.isWasher(setupType)){
            return MachineResources.washerPrimary;
        } else if(MachineTypes.isDryer(setupType)){
            return MachineResources.dryerPrimary;
        } else {
            return MachineResources.otherPrimary;
        }
    }

    /**
     * Calculate secondary category
     * @return machine category code
     */
    public static int secondaryCategory(final String setupType){

        if(MachineTypes.isWasher(setupType))
            return MachineResources.washerSecondary;
        else if(MachineTypes.isDryer(setupType))
            return MachineResources.dryerSecondary;
        else
            return MachineResources.otherSecondary;
    }

    /**
     * Calculate tertiary category
     * @return machine category code
     */
    public static int tertiaryCategory(final String setupType){
        if(MachineTypes.isWasher(setupType)){
            return MachineResources.washerTertiary;
        } else if(MachineTypes.isDryer(setupType)){
            return MachineResources.dryerTertiary;
        } else
            return MachineResources.otherTertiary;
    }

    /**
     * Picks a value for a list of machines from its mix of setup types and whether any
     * machine is busy.
     * @param m machine array list
     * @return value for the list
     */
    public static int machineMode(final ArrayList m){

        // Counts per kind; any type that is neither washer nor dryer counts as mixed.
        int boolWasher = 0;
        int boolDryer = 0;
        int boolMixed = 0;
        boolean boolMachineRunning = false;

        for(Object machine : m){
            Machine106 msg = (Machine106)machine;
            if(MachineTypes.isWasher(msg.SetupType)){
                boolWasher++;
            } else if(MachineTypes.isDryer(msg.SetupType)){
                boolDryer++;
            } else
                boolMixed++;

            // One busy machine is enough for the busy value of the whole list.
            if(msg.isStillBusy())
                boolMachineRunning = true;
        }

        // Only all-washer or all-dryer lists get their own values. An empty list has every count
        // at 0 and falls through to the mixed value.
        if(boolWasher > 0 && boolDryer == 0 && boolMixed == 0)
        {
            if(!boolMachineRunning)
                return MachineResources.washersIdle;
            else
                return MachineResources.washersBusy;
        }
        else if(boolWasher == 0 && boolDryer > 0 && boolMixed == 0)
        {
            if(!boolMachineRunning)
                return MachineResources.dryersIdle;
            else
                return MachineResources.dryersBusy;

        }
        else // mixed or other setup types
        {
            if(!boolMachineRunning)
                return MachineResources.mixedIdle;
            else
                return MachineResources.mixedBusy;
        }
    }

    /**
     * Maps a setup type and a value to the category of a machine.
     *
     * @param SetupType a machine setup property
     * @param d value checked together with the setup type
     * @return category of a machine
     */
    public static int classifyWithLoad(final String SetupType, final double d){

        // The standard-dryer test comes first and is the only one that uses d, so it wins over the
        // plain dryer value.
        if(MachineTypes.isStandardDryer(SetupType, d)){
            return MachineResources.standardDryerLoad;
        } else if(MachineTypes.isWasher(SetupType)){
            return MachineResources.washerLoad;
        } else if(MachineTypes.isDryer(SetupType)){
            return MachineResources.dryerLoad;
        } else if(MachineTypes.isVtm(SetupType)){
            return MachineResources.vtmLoad;
        } else if(MachineTypes.isWasherDryer(SetupType)) {
            return MachineResources.washerDryerLoad;
        } else {
            return MachineResources.otherLoad;
        }

    }

}
