/*
 * Immutable holder for one parsed cycle-price reading, filled once through its constructor by
 * CyclePriceParser and read back through getters. Monetary fields hold amounts already divided by
 * 100. In the non-extended form only code is set, while the rest stay zero with status Unknown.
 */
package app.bluetooth;

final class CycleStatus {
    /**
     * Unknown covers both the short form and an extended flag byte that matches none of the
     * parser's bit tests.
     */
    public enum MachineStatus {
        Unknown,
        Busy,
        BusyAndReadyToVend,
        ReadyToVend,
        ReadyToVendAndPreTopoff,
        BusyAndReadyToVendAndPreTopoff
    }

    private final MachineStatus status;
    private final int code;
    private final boolean extended;
    private final int count;
    private final int limit;
    private final int topoffCount;
    private final int topoffLimit;
    private final double price;
    private final double surcharge;
    private final double discount;

    /**
     * The argument order differs from the field order: discount comes before surcharge and code is
     * last. Several neighbouring arguments share a type, so a swap at a call site would still
     * compile.
     */
    CycleStatus(boolean extended, double price, MachineStatus status, int count, int limit, double discount, double surcharge, int topoffCount, int topoffLimit, int code) {
        this.extended = extended;
        this.price = price;
        this.status = status;
        this.count = count;
        this.limit = limit;
        this.discount = discount;
        this.surcharge = surcharge;
        this.topoffCount = topoffCount;
        this.topoffLimit = topoffLimit;
        this.code = code;
    }

    double getDiscount() {
        return discount;
    }

    int getTopoffCount() {
        return topoffCount;
    }

    int getCode() {
        return code;
    }

    boolean isExtended() {
        return extended;
    }

    MachineStatus getStatus() {
        return status;
    }

    int getCount() {
        return count;
    }

    double getPrice() {
        return price;
    }

    int getLimit() {
        return limit;
    }

    double getSurcharge() {
        return surcharge;
    }

    int getTopoffLimit() {
        return topoffLimit;
    }
}
