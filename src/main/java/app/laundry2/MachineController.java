/*
 * Declares operations to open the controller and to dispatch, close or update a given Machine106.
 */
package app.laundry2;

import com.rentedex.laundrylink.defs.Machine106;

public interface MachineController {
  /**
   * Holds an immutable integer ticket number that dispatch receives together with the machine.
   */
  class Ticket {
    public final int number;

    public Ticket(final int number) {
      this.number = number;
    }
  }

  void open();

  void dispatch(final Machine106 machine, final Ticket ticket);

  void close(final Machine106 machine);

  void update(final Machine106 machine);
}
