/*
 * Static helpers that show toasts and support-library alert dialogs from a context, resource ids
 * and listeners. Each int-message toast overload takes a string resource id, and each String
 * overload takes literal text. The dialog helpers set a message or a title with a custom view, add
 * the buttons and a cancel listener, then call show(). Because the shown dialog is returned,
 * cancelOnTouchOutside can wrap a create call, as in cancelOnTouchOutside(createAlertDialog(...)).
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

/**
 * Toasts and alert dialogs. Each create method shows its dialog and returns it.
 */
public final class DialogUtils {

    /**
     * The private constructor means the class is never instantiated; every member is static.
     */
    private DialogUtils() {
    }

    public static void showShortToast(Context context, int message) {
        // Toast.makeText with an int reads message as a string resource id, not as a number to
        // print.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the short duration; callers wanting the long one must call showLongToast.
     */
    public static void showToast(Context context, int message) {
        showShortToast(context, message);
    }

    public static Dialog createAlertDialog(Context context, int message,
                                           int positive, DialogInterface.OnClickListener positiveListener,
                                           int negative, DialogInterface.OnClickListener negativeListener,
                                           DialogInterface.OnCancelListener cancelListener) {
        // show() builds the AlertDialog, displays it and returns it, so the caller gets a dialog
        // that is already on screen.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * In this overload the cancel listener comes before the negative button and its listener,
     * unlike createAlertDialog, so arguments must be passed in this order.
     */
    public static Dialog createAlertDialogWithNeutral(Context context, int message,
                                                      int positive, DialogInterface.OnClickListener positiveListener,
                                                      int neutral, DialogInterface.OnClickListener neutralListener,
                                                      DialogInterface.OnCancelListener cancelListener,
                                                      int negative, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNeutralButton(neutral, neutralListener)
                .setNegativeButton(negative, negativeListener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Sets a title and a content view in place of a message; the view comes from the caller.
     */
    public static Dialog createViewAlertDialog(Context context, int title, View view,
                                               int positive, DialogInterface.OnClickListener positiveListener,
                                               int negative, DialogInterface.OnClickListener negativeListener,
                                               DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Lets a shown dialog be dismissed by a touch outside it.
     */
    public static Dialog cancelOnTouchOutside(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
        // Returns the same instance that was passed in, so the call can be chained around a create
        // method.
        return dialog;
    }
}
