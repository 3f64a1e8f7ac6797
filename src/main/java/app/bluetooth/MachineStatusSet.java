/*
 * Status codes that start machine replies decode from their flag byte.
 */
package app.bluetooth;

final class MachineStatusSet {
    enum MachineStatusCode {
        Unknown,
        Busy,
        BusyAndReadyToVend,
        ReadyToVend
    }
}
