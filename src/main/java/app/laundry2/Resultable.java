/*
 * Declares a generic callback that delivers one result of type T to the implementer.
 */
package app.laundry2;

public interface Resultable<T> {
  void onResult(final T result);
}
