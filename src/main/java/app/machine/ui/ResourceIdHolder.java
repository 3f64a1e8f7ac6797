/*
 * Exposes the dialog fragment theme style resource ID as a shared constant.
 */
package app.machine.ui;

import com.rentedex.laundrylink.R;

public abstract class ResourceIdHolder {
    public static final int resourceId = R.style.DialogFragmentTheme;
}
