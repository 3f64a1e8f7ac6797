/*
 * Orders Machine106 objects by their Label strings with String.compareTo, which is case-sensitive
 * and lexicographic.
 */
package T1;

import com.rentedex.laundrylink.defs.Machine106;

import java.util.Comparator;

/**
 * Machines by label.
 */
public class MachineOrder implements Comparator<Machine106> {
    @Override
    public int compare(Machine106 a, Machine106 b) {
        return a.Label.compareTo(b.Label);
    }
}
