/*
 * Holds the integer MessageDecoder reads at offset 3 of id-0 messages.
 */
package app.bluetooth;

final class IntPayload {
    private final int value;

    int getValue() {
        return value;
    }

    IntPayload(int value) {
        this.value = value;
    }
}
