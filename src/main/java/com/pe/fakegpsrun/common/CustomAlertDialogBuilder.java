/*
 * Builds dialogs whose positive listener is held back from the builder and attached by show()
 * straight onto the button once the dialog is on screen.
 */
package com.pe.fakegpsrun.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

// El boton positivo no cierra el dialogo: quien lo usa lo cierra cuando los datos son validos
public class CustomAlertDialogBuilder extends AlertDialog.Builder {
    /**
     * Starts as true, which is how a plain dialog behaves, so calling setCanceledOnTouchOutside
     * only matters with false.
     */
    private boolean canceledOnTouchOutside = true;
    private DialogInterface.OnClickListener positiveListener;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        // The button still appears with its text, but no listener is registered through the
        // builder.
        return super.setPositiveButton(text, null);
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        // getButton returns the button only after the dialog has been shown, so this must follow
        // dialog.show(). Setting the button's own click listener replaces the dialog's handling
        // that would otherwise dismiss it.
        if (positiveListener != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                }
            });
        }
        return dialog;
    }
}
