package app.laundry2;

/**
 * Declares no members; SharedApplication implements it.
 */
public interface BluetoothProvider {
}
