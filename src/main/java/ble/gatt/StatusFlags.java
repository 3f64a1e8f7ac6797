package ble.gatt;

class StatusFlags {
    private final int bits;

    StatusFlags(int bits) {
        this.bits = bits;
    }

    /**
     * Helper method to check if a specific bit is set
     */
    private boolean isBitSet(int bitPosition) {
        // Moves the wanted bit to position 0. For example, bits 0b10010 gives true for positions 1
        // and 4.
        return ((bits >> bitPosition) & 1) == 1;
    }

    boolean isBitZero() {
        return isBitSet(0);
    }

    boolean isBitOne() {
        return isBitSet(1);
    }

    /*
    Static helper method to pack the individual flags into an int bit mask
     */
    static int packFlags(boolean bit0, boolean bit1, int bit2, boolean bit3, boolean bit4) {
        int result = 0;

        if (bit0) result |= (1 << 0);
        if (bit1) result |= (1 << 1);
        // Unlike the others, bit2 is an int. Only exactly 1 sets bit 2, so 2 or -1 leave it clear.
        if (bit2 == 1) result |= (1 << 2);
        if (bit3) result |= (1 << 3);
        if (bit4) result |= (1 << 4);

        return result;
    }

    boolean isBitFour() {
        return isBitSet(4);
    }
}
