/*
 * Sends debug lines to the Android log under one fixed tag and shows the app's message dialogs.
 * Each dialog call builds a new AlertDialog and shows it at once, so the Context must be able to
 * show a window, such as a running Activity.
 */
package app.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/*
    Logging and the app's plain dialogs
 */
public class DialogHelper {

    public static void log(String message) {
        Log.d("WSticker", message);
    }

    // OK runs the listener, Cancel only dismisses the dialog
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
