package com.jalratix.swipe.views.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.jalratix.swipe.i.OnClickNotifier;

/**
 * Helpers for simple alert dialogs with centered messages.
 */
public class CustomAlert {

    /**
     * Show Simple Dialog with one button
     *
     * @param con
     * @param clickNotifier
     * @param message
     */
    public static void showSimpleAlert(final Context con, final OnClickNotifier clickNotifier, final String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
        alertDialogBuilder
                .setMessage(message);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, alert cancel
                dialog.dismiss();
                if (clickNotifier != null)
                    clickNotifier.onClickOk(true);
            }
        });

        AlertDialog dialog = alertDialogBuilder.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        dialog.show();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel alert

                if (clickNotifier != null)
                    clickNotifier.onClickOk(false);

            }
        });
    }

    /**
     * Show Simple Dialog with custom positive and negative buttons
     *
     * @param con
     * @param clickNotifier
     * @param message
     * @param positiveBtnLbl
     * @param negativeBtnLbl
     */
    public static void showSimpleAlertCstBtn(final Context con, final OnClickNotifier clickNotifier, final String message, String positiveBtnLbl, String negativeBtnLbl) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
        alertDialogBuilder
                .setMessage(message);

        alertDialogBuilder.setPositiveButton(positiveBtnLbl, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, alert cancel
                dialog.dismiss();
                if (clickNotifier != null)
                    clickNotifier.onClickOk(true);
            }
        });

        alertDialogBuilder.setNegativeButton(negativeBtnLbl, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, alert cancel
                dialog.dismiss();
                if (clickNotifier != null)
                    clickNotifier.onClickOk(false);
            }
        });
        AlertDialog dialog = alertDialogBuilder.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        dialog.show();
    }

}
