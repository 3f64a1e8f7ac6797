package app.bluetooth;

import app.bytes.BytesReader;
import app.util.CommonUtils;

/**
 * Parses the payload of a start machine (42) frame sent by the reader. Byte 0 counts the bytes
 * that follow and byte 1 gives the kind:
 * 1 deduct funds request and 2 machine started, both with the price in cents at 2..3, the status
 * flags at 4 and the minutes and seconds at 5 and 6;
 * 3 start error with the error code at 2..3;
 * 4 stack pocket choice with 1 (top) or 2 (bottom) at 2.
 * A short or unknown payload leaves both getters null.
 */
final class StartMachineResponse {
    private MachineInfo machineInfo;
    private StackComboPocket stackPocket;

    StartMachineResponse(byte[] data) {
        if (data.length < 2 || CommonUtils.toUnsignedInt(data[0]) > data.length - 1) {
            return;
        }

        int count = CommonUtils.toUnsignedInt(data[0]);

        switch (data[1]) {
            case 1:
            case 2:
                if (count >= 6) {
                    machineInfo = new MachineInfo(data[1] == 1, data[1] == 2, BytesReader.readShort(data, 2) / 100.0D,
                            toStatus(data[4]), CommonUtils.toUnsignedInt(data[5]), CommonUtils.toUnsignedInt(data[6]), 0);
                }
                break;

            case 3:
                if (count >= 3) {
                    machineInfo = new MachineInfo(false, false, 0.0D, MachineStatusSet.MachineStatusCode.Unknown, 0, 0,
                            BytesReader.readShort(data, 2));
                }
                break;

            case 4:
                if (count >= 2 && data[2] == 1) {
                    stackPocket = new StackComboPocket(StackComboPocket.StackPocket.Top);
                } else if (count >= 2 && data[2] == 2) {
                    stackPocket = new StackComboPocket(StackComboPocket.StackPocket.Bottom);
                }
                break;
        }
    }

    // The same flags as a cycle price frame: 0 ready, 0x40 busy and ready, 0x80 busy.
    private static MachineStatusSet.MachineStatusCode toStatus(byte flags) {
        if (flags == 0) {
            return MachineStatusSet.MachineStatusCode.ReadyToVend;
        }
        if ((flags & 0x40) == 0x40) {
            return MachineStatusSet.MachineStatusCode.BusyAndReadyToVend;
        }
        if ((flags & 0x80) == 0x80) {
            return MachineStatusSet.MachineStatusCode.Busy;
        }
        return MachineStatusSet.MachineStatusCode.Unknown;
    }

    MachineInfo getMachineInfo() {
        return machineInfo;
    }

    StackComboPocket getStackPocket() {
        return stackPocket;
    }

    static final class MachineInfo {
        private final boolean deductFunds;
        private final boolean started;
        private final double price;
        private final MachineStatusSet.MachineStatusCode machineStatus;
        private final int minutes;
        private final int seconds;
        private final int errorCode;

        MachineInfo(boolean deductFunds, boolean started, double price, MachineStatusSet.MachineStatusCode machineStatus, int minutes, int seconds, int errorCode) {
            this.deductFunds = deductFunds;
            this.started = started;
            this.price = price;
            this.machineStatus = machineStatus;
            this.minutes = minutes;
            this.seconds = seconds;
            this.errorCode = errorCode;
        }

        boolean isDeductFunds() {
            return deductFunds;
        }

        boolean isStarted() {
            return started;
        }

        double getPrice() {
            return price;
        }

        MachineStatusSet.MachineStatusCode getMachineStatus() {
            return machineStatus;
        }

        int getMinutes() {
            return minutes;
        }

        int getSeconds() {
            return seconds;
        }

        int getErrorCode() {
            return errorCode;
        }
    }
}
