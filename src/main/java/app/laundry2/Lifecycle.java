/*
 * Declares three refresh callbacks, one each for the beginning, an update and the end of a
 * refresh.
 */
package app.laundry2;

public interface Lifecycle {
  void onRefreshEnd();

  void onRefreshUpdate();

  void onRefreshBegin();
}
