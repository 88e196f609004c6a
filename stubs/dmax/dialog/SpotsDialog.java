// Stand-in for the loading-dialog library's spots dialog and its builder (the served version lacks them).
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A loading dialog showing a message, made by its Builder.
 */
public class SpotsDialog extends AlertDialog {

    /**
     * The message is the plain AlertDialog message; the library's dialog shows it above its
     * animated spots.
     */
    protected SpotsDialog(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context);
        setMessage(message);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    public static class Builder {
        private Context context;
        private String message;
        private boolean cancelable;
        private DialogInterface.OnCancelListener cancelListener;

        /** The context the dialog shows in. */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** The message. */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /** Whether back (or a touch outside) cancels it. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Called when it is cancelled. */
        public Builder setCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Builds it (not shown yet). */
        public AlertDialog build() {
            return new SpotsDialog(context, message, cancelable, cancelListener);
        }
    }
}
