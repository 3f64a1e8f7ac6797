/*
 * Declares a single callback through which an implementer receives an androidx DialogFragment to
 * attach.
 */
package app.laundry2;

public interface Attachable {
  void attach(final androidx.fragment.app.DialogFragment view);
}
