/*
 * Declares a notify call that takes a Machine106 and a lot string, and a dismiss call with no
 * arguments.
 */
package app.laundry2;

import com.rentedex.laundrylink.defs.Machine106;

public interface Notifier {
  void notify(
      final Machine106 machine,
      final String lot);

  void dismiss();
}
