/*
 * Wraps AlertDialog.Builder so callers add buttons by text and a View.OnClickListener. The n-th
 * call to addButton fills the dialog's positive, negative or neutral slot, and show builds and
 * shows the dialog in one step.
 */
package app.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Message dialog with up to three buttons, added in order as positive, negative and neutral. A
 * button's listener gets the clicked button after the dialog is dismissed; a null listener only
 * dismisses.
 */
public class AlertDialogBuilder {
    /**
     * Slot order for addButton: the first button is positive, the second negative and the third
     * neutral. A fourth call indexes past the end and throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] WHICH = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL};

    private final AlertDialog.Builder builder;
    private final List<View.OnClickListener> listeners = new ArrayList<>();

    public AlertDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AlertDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public AlertDialogBuilder setMessage(int messageId) {
        builder.setMessage(messageId);
        return this;
    }

    public AlertDialogBuilder addButton(int textId, View.OnClickListener listener) {
        // The list's size before adding is this button's index. For example, the second call reads
        // 1 and gets BUTTON_NEGATIVE.
        int which = WHICH[listeners.size()];
        listeners.add(listener);
        DialogInterface.OnClickListener onClick = (dialog, clicked) -> {
            // The clicked button's view is looked up from the slot id, because
            // View.OnClickListener expects a View and not a slot number.
            View button = ((AlertDialog) dialog).getButton(clicked);
            dialog.dismiss();
            if (listener != null) listener.onClick(button);
        };
        if (which == DialogInterface.BUTTON_POSITIVE) builder.setPositiveButton(textId, onClick);
        else if (which == DialogInterface.BUTTON_NEGATIVE) builder.setNegativeButton(textId, onClick);
        else builder.setNeutralButton(textId, onClick);
        return this;
    }

    public AlertDialog show() {
        return builder.show();
    }
}
