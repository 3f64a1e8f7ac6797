package app.laundry;

import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;

import java.util.ArrayList;

/**
 * Whenever a machine has two assigned setup type, For example: washer & dryer, for these kind of
 * machines only it splits into two different part and every part has only one setup type.
 */
public abstract class MachineSplitter {


    /**
     * This method return an array list of split machines if this machine only has two setup type
     * else it returns an empty list.
     *
     * @param name old machine item
     * @return an array list of split machine objects
     */
    public static ArrayList splitMachine(final Machine106 name){
        // Raw list of SplitMachine. It stays empty for any setup type that is neither dryer nor
        // washer-dryer.
        ArrayList result = new ArrayList();

        ArrayList labels = labelParts(name);
        String setupType;

        // A dryer yields two dryer entries. The alt entry, which uses the second label part, is
        // always added first.
        if(MachineTypes.isDryer(name.SetupType)){
            {
                SplitMachine machine = new SplitMachine(name);
                machine.SplitSetupType = "Dryer";
                machine.SplitLabel = (String)labels.get(1);
                machine.SplitIsAlt = Boolean.valueOf(true);
                result.add(machine);
            }


            {
                SplitMachine machine = new SplitMachine(name);
                machine.SplitSetupType = "Dryer";
                machine.SplitLabel = (String)labels.get(0);
                machine.SplitIsAlt = Boolean.valueOf(false);
                result.add(machine);
            }
        }
        else if(MachineTypes.isWasherDryer(name.SetupType)){
            // A washer-dryer splits into an alt dryer half and a main washer half, again with the
            // alt entry first.
            setupType = "Washer";
            {
                SplitMachine machine = new SplitMachine(name);
                machine.SplitSetupType = "Dryer";
                machine.SplitLabel = (String)labels.get(1);
                machine.SplitIsAlt = Boolean.valueOf(true);
                result.add(machine);
            }

            {
                SplitMachine machine = new SplitMachine(name);
                machine.SplitSetupType = setupType;
                machine.SplitLabel = (String)labels.get(0);
                machine.SplitIsAlt = Boolean.valueOf(false);
                result.add(machine);
            }
        }
        return result;
    }

    /**
     * Splits the label into a main and an alternate part, separated by spaces, slashes,
     * ampersands or dashes.
     *
     * @param name machine whose label is split
     * @return list holding the main label and the alternate label
     */
    private static ArrayList labelParts(final Machine106 name){
        // Always returns two entries: the main label, then the alt label. "W12/14" gives "W12" and
        // "W14"; "W12 Dryer" gives "W12" and "Dryer"; "W12" gives "W12" and "W12 (Alt)".
        ArrayList result = new ArrayList();
        StringBuilder preamble = new StringBuilder();

        int i;
        // A null label throws NullPointerException.
        for(i=0; i < name.Label.length(); i++){
            if(Character.isDigit(name.Label.charAt(i)))break;
        }
        
        // The text before the first digit is kept so that a bare alt number reuses it, as in "W14"
        // above.
        final String basename = name.Label.substring(0,i);
        preamble.append(basename);

        for(; i < name.Label.length() && Character.isDigit(name.Label.charAt(i)); i++){
            preamble.append(name.Label.charAt(i));
        }
        result.add(preamble.toString());
        preamble.setLength(0);

        // Skips any run of spaces, slashes, ampersands and dashes between the two parts.
        for(; i < name.Label.length() &&
                ( name.Label.charAt(i) == ' ' ||
                  name.Label.charAt(i) == '/' ||
                  name.Label.charAt(i) == '&' ||
                  name.Label.charAt(i) == '-' );
              i++) {}

        if(i < name.Label.length()){
            if(Character.isDigit(name.Label.charAt(i))){
                preamble.append(basename);
                for(; i < name.Label.length() && Character.isDigit(name.Label.charAt(i)); i++){
                    preamble.append(name.Label.charAt(i));
                }
            } else {
                // A non-digit alt part is copied unchanged to the end of the label.
                for(i = i; i < name.Label.length(); i++){
                    preamble.append(name.Label.charAt(i));
                }
            }
        }
        // With no alt part at all, the main label plus " (Alt)" is used.
        if(preamble.length() == 0){
            preamble.append((String)result.get(0));
            preamble.append(" (Alt)");
        }

        result.add(preamble.toString());
        return result;
    }
}
