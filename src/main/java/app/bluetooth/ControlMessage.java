/*
 * Carries no data; MessageDecoder creates one for id-1, type-5 messages.
 */
package app.bluetooth;

final class ControlMessage {
    ControlMessage() {}
}
