package testing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** The dialog the app shows last: its message, and a tap on one of its buttons. */
public final class Dialogs {
    /** Waits (running the main looper) for a showing dialog and gives its message. */
    public static String message() throws InterruptedException {
        TextView message = Backend.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(android.R.id.message) : null;
        });
        return message.getText().toString();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the showing dialog. */
    public static void tap(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        Backend.idle();
    }

    public static void ok() {
        tap(DialogInterface.BUTTON_POSITIVE);
    }
}
