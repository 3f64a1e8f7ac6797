/*
 * Declares a handler whose handle method takes an Event, which wraps a plain integer code, and
 * returns a boolean.
 */
package app.laundry2;

import java.util.Locale;

public interface EventHandler {
  class Event {
    public final int code;

    public Event(final int code) {
      this.code = code;
    }

    @Override
    public String toString() {
      // Codes 0 to 3 map to fixed names. Any other code, such as 7, prints as "7"; the US locale
      // keeps those digits the same on every device.
      switch (code) {
        case 0:
          return "REFRESH";
        case 1:
          return "TRACK_MACHINE";
        case 2:
          return "APPLICATION_BECAME_ACTIVE";
        case 3:
          return "MACHINE_CYCLE_COMPLETE";
        default:
          return String.format(Locale.US, "%d", code);
      }
    }
  }

  boolean handle(final Event event);
}
