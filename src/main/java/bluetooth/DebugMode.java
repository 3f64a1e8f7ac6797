package bluetooth;

/**
 * Tells whether debug checks run: they follow the Java assertion switch, which only debug and test
 * runs turn on.
 */
abstract class DebugMode {
    static boolean isEnabled() {
        return DebugMode.class.desiredAssertionStatus();
    }
}
