/*
 * Parses one byte array into a CycleStatus at construction, and getResult() hands back that
 * result. The first byte must be 6 or 12; for any other value, or an empty array, no result is
 * built and getResult() returns null. Byte 1 chooses between a short form that carries only a code
 * at offset 2 and an extended form that carries a price, a machine-status flag byte and counters.
 * Monetary values are turned from hundredths into doubles.
 */
package app.bluetooth;

import app.bytes.BytesReader;
import app.util.CommonUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

final class CyclePriceParser {
    private CycleStatus parsed;
    /**
     * Kept only when the first byte is accepted; nothing in this class reads it again.
     */
    private byte[] data;

    CyclePriceParser(byte[] data) {
        super();

        if (data.length != 0) {
            if (CommonUtils.toUnsignedInt(data[0]) == 6 || CommonUtils.toUnsignedInt(data[0]) == 12) {
                this.data = data;

                // data[1] is a signed Java byte, so only 1 to 127 select the extended form; 0x80
                // to 0xFF are negative and fall to the short form.
                boolean extended = data[1] > 0;
                CycleStatus.MachineStatus machineStatus;
                int code;
                int discount;
                int count;
                int limit;
                int surcharge;
                int topoffCount;
                int topoffLimit;
                if (extended) {
                    code = 0;

                    // Divided by 100 below, so a short of 250 becomes a price of 2.5.
                    int price = BytesReader.readShort(data, 2);
                    // Status flag byte: 0x40 busy and ready, 0x80 busy, 0x20 pre-topoff
                    if (data[4] == 0) {
                        machineStatus = CycleStatus.MachineStatus.ReadyToVend;
                    } else if ((data[4] & 64) == 64) {
                        machineStatus = CycleStatus.MachineStatus.BusyAndReadyToVend;
                    } else if ((data[4] & 128) == 128) {
                        machineStatus = CycleStatus.MachineStatus.Busy;
                    } else if ((data[4] & 32) == 32) {
                        // With 32 set and neither 64 nor 128, bit 1 picks the variant: 0x21 gives
                        // BusyAndReadyToVendAndPreTopoff and 0x20 gives ReadyToVendAndPreTopoff.
                        machineStatus = (data[4] & 1) == 1 ? CycleStatus.MachineStatus.BusyAndReadyToVendAndPreTopoff : CycleStatus.MachineStatus.ReadyToVendAndPreTopoff;
                    } else {
                        // A byte such as 0x01 or 0x10 lands here; the whole array is recorded as
                        // hex and parsing continues with the counters.
                        machineStatus = CycleStatus.MachineStatus.Unknown;
                        FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.US, "BluetoothCyclePriceData - Invalid machine status detected (%s)", CommonUtils.toHexString(data))));
                    }

                    count = CommonUtils.toUnsignedInt(data[5]);
                    limit = CommonUtils.toUnsignedInt(data[6]);

                    // The 6 form stops at limit in index 6, so bytes 7 to 12 are read only when
                    // the first byte is 12; otherwise those fields stay zero.
                    if (CommonUtils.toUnsignedInt(data[0]) == 6) {
                        discount = 0;
                        surcharge = 0;
                        topoffCount = 0;
                        topoffLimit = 0;
                    } else {
                        discount = BytesReader.readShort(data, 7);
                        surcharge = BytesReader.readShort(data, 9);
                        topoffCount = CommonUtils.toUnsignedInt(data[11]);
                        topoffLimit = CommonUtils.toUnsignedInt(data[12]);
                    }

                    this.parsed = new CycleStatus(extended, (double) price / 100.0D, machineStatus, count, limit, (double) discount / 100.0D, (double) surcharge / 100.0D, topoffCount, topoffLimit, code);
                } else {
                    // In the short form only code carries data; the price and counters are zero
                    // and the status is Unknown.
                    code = BytesReader.readShort(data, 2);
                    discount = 0;
                    count = 0;
                    limit = 0;
                    surcharge = 0;
                    topoffCount = 0;
                    topoffLimit = 0;
                    machineStatus = CycleStatus.MachineStatus.Unknown;

                    this.parsed = new CycleStatus(extended, 0.0D, machineStatus, count, limit, (double) discount / 100.0D, (double) surcharge / 100.0D, topoffCount, topoffLimit, code);
                }
            }

        }
    }

    /**
     * Returns null when the constructor rejected the array.
     */
    CycleStatus getResult() {
        return this.parsed;
    }
}
