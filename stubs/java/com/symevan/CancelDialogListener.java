// Stand-in for the SDK's "Cancel" button: dismisses the dialog.
package com.symevan;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
