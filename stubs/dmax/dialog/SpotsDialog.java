// Stand-in for the loading-dialog library's spots dialog and its builder (the served version lacks them).
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A loading dialog showing a message; b is its builder.
 */
public class d_2 extends AlertDialog {

    protected d_2(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context);
        setMessage(message);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    public static class b {
        private Context context;
        private String message;
        private boolean cancelable;
        private DialogInterface.OnCancelListener cancelListener;

        /** The context the dialog shows in. */
        public b d(Context context) {
            this.context = context;
            return this;
        }

        /** The message. */
        public b e(String message) {
            this.message = message;
            return this;
        }

        /** Whether back (or a touch outside) cancels it. */
        public b c(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Called when it is cancelled. */
        public b b(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Builds it (not shown yet). */
        public AlertDialog a() {
            return new d_2(context, message, cancelable, cancelListener);
        }
    }
}
