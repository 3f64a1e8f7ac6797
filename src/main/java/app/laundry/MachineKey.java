package app.laundry;

import java.util.Objects;

/**
 * Key identifying a machine by label, setup type, alternate flag and number.
 */
public class MachineKey extends SortableKey
{
    public boolean isAlt(){ return this.alt; }

    /**
     * Get the setup type of a machine
     *
     * @return Setup Type of type string
     */
    public String getSetupType(){ return this.setupType; }
    /**
     * Get the number of a machine
     *
     * @return machine number
     */
    public int getNumber(){ return this.number; }
    /**
     * Get the label of a machine
     *
     * @return machine label
     */
    public String getLabel(){ return this.label; }

    String label;
    private String setupType;
    private final boolean alt;
    private final int number;

    public MachineKey(String label, String setupType, boolean alt, int number)
    {
        this.label = label; this.setupType = setupType; this.alt = alt; this.number = number;
    }

    @Override
    public int compareTo(Object machine) {
        return compareMachine((MachineKey) machine);
    }

    @Override
    public int hashKey() {
        // The alt flag is not hashed, so two keys that differ only in alt share a hash key.
        return Objects.hash(label, setupType, number); //one key hash code
    }

    /**
     * Compare two different machines
     * @param machine The key of a machine
     * @return 0 if all fields match, otherwise the comparison of the labels
     */
    public int compareMachine(SortableKey machine){

        final MachineKey key = (MachineKey) machine;
        // A null label on either key throws NullPointerException here.
        int val = this.label.compareTo(key.label);
        // Whenever the labels match the result is 0, even if number, setup type or alt differ; the
        // order follows the label alone.
        if(this.number != key.number || val != 0 || this.setupType.compareTo(key.setupType) != 0 || this.isAlt() != key.isAlt()){
            return label.compareTo(key.label);
        }
        return 0;
    }

}
