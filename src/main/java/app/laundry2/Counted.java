/*
 * Declares a pair of integer accessors, one for a minimum value and one for a maximum value.
 */
package app.laundry2;

public interface Counted {
  int getMinValue();

  int getMaxValue();
}
