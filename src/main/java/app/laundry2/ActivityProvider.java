/*
 * Gives out the login activity class and the current activity.
 */
package app.laundry2;

import android.app.Activity;

public interface ActivityProvider {
  Class getLoginActivity();

  Activity getCurrentActivity();
}
