/*
 * Ordering key for a Machine106 that sorts machines by Label and reports a hash of the machine's
 * state through getHashKey. The hash covers identity, price, connection and busy or ready fields,
 * so it normally changes when those values do. pinned is fixed at construction, while visible
 * starts true and can be changed through setVisible.
 */
package app.laundry;

import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;

import java.util.Objects;

public class MachineSortKey extends OrderKey {
    private boolean visible;
    private final boolean pinned;
    private Machine106 machine;

    public MachineSortKey(Machine106 machine, boolean pinned) {
        this.visible = true;
        this.machine = machine;
        this.pinned = pinned;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByLabel((OrderKey) o);
    }

    @Override
    public int getHashKey() {
        if (this.machine instanceof SplitMachine) {
            SplitMachine splitMachine = (SplitMachine) this.machine;
            // For a split machine, the alt status fields are hashed when SplitIsAlt is true and
            // the main ones otherwise, together with the split's setup type, label and flag.
            return Objects.hash(new Object[]{splitMachine.SerialNumber, splitMachine.ReaderID, splitMachine.BasePrice, splitMachine.IsOnline, splitMachine.BluetoothMacAddress, splitMachine.VendWebService, splitMachine.VendWebService, splitMachine.SplitIsAlt ? this.machine.IsAltBusy : this.machine.IsBusy, splitMachine.SplitIsAlt ? this.machine.IsAltReadyToVend : this.machine.IsReadyToVend, splitMachine.SplitIsAlt ? this.machine.AltMinutesRemaining : this.machine.MinutesRemaining, splitMachine.SplitIsAlt ? this.machine.AltStateDate : this.machine.StateDate, splitMachine.SplitSetupType, splitMachine.SplitLabel, splitMachine.SplitIsAlt});
        } else {
            // A plain machine hashes only the main status fields unless IsAltStatePossible is set,
            // in which case both main and alt fields are included.
            return !this.machine.IsAltStatePossible ? Objects.hash(new Object[]{this.machine.SerialNumber, this.machine.ReaderID, this.machine.BasePrice, this.machine.IsOnline, this.machine.BluetoothMacAddress, this.machine.VendWebService, this.machine.VendWebService, this.machine.IsBusy, this.machine.IsReadyToVend, this.machine.MinutesRemaining, this.machine.StateDate}) : Objects.hash(new Object[]{this.machine.SerialNumber, this.machine.ReaderID, this.machine.BasePrice, this.machine.IsOnline, this.machine.BluetoothMacAddress, this.machine.VendWebService, this.machine.VendWebService, this.machine.IsBusy, this.machine.IsAltBusy, this.machine.IsReadyToVend, this.machine.IsAltReadyToVend, this.machine.MinutesRemaining, this.machine.AltMinutesRemaining, this.machine.StateDate, this.machine.AltStateDate});
        }
    }

    public int compareByLabel(OrderKey o) {
        MachineSortKey other = (MachineSortKey) o;
        // String.compareTo orders labels by character code, so "W10" sorts before "W2" and upper
        // case before lower case.
        return this.machine.Label.compareTo(other.machine.Label);
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public Machine106 getMachine() {
        return this.machine;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
