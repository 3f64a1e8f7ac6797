package app.bluetooth;

/**
 * Marks a type 2, id 1 message and carries no fields.
 */
final class OtherPayload {
    OtherPayload() {}
}
