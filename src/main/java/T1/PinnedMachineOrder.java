package T1;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.defs.Machine106;

import java.util.Comparator;

/**
 * Pinned machines first, then by label. A machine is pinned as MachineSortKey's pinned flag is
 * set: when MachineHelper.isBlocked() reports it.
 */
public class PinnedMachineOrder implements Comparator<Machine106> {
    @Override
    public int compare(Machine106 a, Machine106 b) {
        boolean pinnedA = MachineHelper.isBlocked(a);
        boolean pinnedB = MachineHelper.isBlocked(b);

        if (pinnedA != pinnedB)
            return pinnedA ? -1 : 1;

        return a.Label.compareTo(b.Label);
    }
}
