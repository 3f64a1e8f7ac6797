/*
 * Checks the machine rules that need no server: MachineSplitter halves, the case-blind type
 * predicates of MachineTypes and the Bluetooth name helpers of BluetoothNames. machine() builds a
 * Machine106 with only a type, a label and a fixed serial number.
 */
package app.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MachineRulesTest {
    private static Machine106 machine(String type, String label) {
        Machine106 m = new Machine106();
        m.SetupType = type;
        m.Label = label;
        m.SerialNumber = "10000042";
        return m;
    }

    @Test
    public void washerDryerSplitsIntoAltDryerThenMainWasher() {
        ArrayList halves = MachineSplitter.splitMachine(machine("WasherDryer", "W12/14"));
        assertEquals(2, halves.size());
        // Index 0 is the alt half and index 1 the main half. For W12/14 the alt half is the dryer
        // W14 and the main half is the washer W12, which keeps the machine's serial number.
        SplitMachine alt = (SplitMachine) halves.get(0), main = (SplitMachine) halves.get(1);
        assertTrue(alt.SplitIsAlt);
        assertEquals("Dryer", alt.SplitSetupType);
        assertEquals("W14", alt.SplitLabel);
        assertFalse(main.SplitIsAlt);
        assertEquals("Washer", main.SplitSetupType);
        assertEquals("W12", main.SplitLabel);
        assertEquals("10000042", main.SerialNumber);
    }

    @Test
    public void labelsWithoutSecondNumberOrOfOtherTypes() {
        // A label split at a space gives the alt half the text after the space and the main half
        // the part before it.
        ArrayList halves = MachineSplitter.splitMachine(machine("Dryer", "D3 Top"));
        assertEquals("Top", ((SplitMachine) halves.get(0)).SplitLabel);
        assertEquals("D3", ((SplitMachine) halves.get(1)).SplitLabel);
        // A single-word label gives the alt half the label with " (Alt)" appended.
        assertEquals("D3 (Alt)", ((SplitMachine) MachineSplitter.splitMachine(machine("Dryer", "D3")).get(0)).SplitLabel);
        // A plain washer gets no halves, even with a two-number label.
        assertTrue(MachineSplitter.splitMachine(machine("Washer", "W1/2")).isEmpty());
    }

    @Test
    public void typePredicatesIgnoreCase() {
        assertTrue(MachineTypes.isWasherDryer("washerdryer"));
        assertFalse(MachineTypes.isWasher("WasherDryer"));
        assertTrue(MachineTypes.isDryer("DRYER"));
        // isStandardDryer depends on the second argument: 99.98 qualifies and 1.50 does not.
        assertTrue(MachineTypes.isStandardDryer("Dryer", 99.98));
        assertFalse(MachineTypes.isStandardDryer("Dryer", 1.50));
        assertTrue(MachineTypes.isVtm("vtm"));
    }

    @Test
    public void bluetoothNamesCarryBoardLetterAndEightDigits() {
        // Serial 123 becomes B plus seven zero-padded digits, and 20000001 becomes C0000001.
        assertEquals("B0000123", BluetoothNames.buildBluetoothName(123));
        assertEquals("C0000001", BluetoothNames.buildBluetoothName(20000001));
        // Surrounding spaces are accepted, while six digits or the letter D are refused.
        assertTrue(BluetoothNames.isValidBluetoothName(" B1234567 "));
        assertFalse(BluetoothNames.isValidBluetoothName("B123456"));
        assertFalse(BluetoothNames.isValidBluetoothName("D1234567"));
        assertEquals(BluetoothNames.BoardType.MICROCHIP, BluetoothNames.parseBoardType("B1234567").code);
        assertEquals(BluetoothNames.BoardType.BLUFI, BluetoothNames.parseBoardType("C2000001").code);
    }
}
