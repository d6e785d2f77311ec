// Stand-in for the SDK's "Update Now" button: starts the download dialog.
package com.symevan;

import android.content.Context;
import android.content.DialogInterface;

import com.symevan.utils.VersionUtils;

public class UpdateNowListener implements DialogInterface.OnClickListener {
    private final Context mContext;

    public UpdateNowListener(Context context) {
        mContext = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VersionUtils.showDownloadDialog(mContext);
    }
}
