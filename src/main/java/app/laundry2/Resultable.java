package app.laundry2;

import app.laundry.LocationItem;

/**
 * One abstract method, so a lambda or method reference can implement it.
 */
public interface Resultable {
  void onResult(final LocationItem result);
}
