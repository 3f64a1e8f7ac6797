/*
 * Abstract DisplayKey subtype that declares no members of its own.
 */
package app.laundry;

public abstract class DeviceScanner extends DisplayKey {
}
