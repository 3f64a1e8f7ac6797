/*
 * Declares stop and cancel as two separate methods, each with no arguments and no result.
 */
package app.laundry2;

public interface Stoppable {
  void stop();

  void cancel();
}
