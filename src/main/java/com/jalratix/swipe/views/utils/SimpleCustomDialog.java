/*
 * Shows a dialog with no title, a message and one button; pressing the button tells the
 * OnClickNotifier true and closes the dialog.
 */
package com.jalratix.swipe.views.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalratix.swipe.R;
import com.jalratix.swipe.i.OnClickNotifier;

public class SimpleCustomDialog extends Dialog implements
        View.OnClickListener {
    public Button yes, no;
    public Context context;
    public Dialog dialog;
    private TextView contentTextView;
    private String positiveBtnText, negativeBtnText, message;
    private OnClickNotifier mOnClickNotifier;


    public SimpleCustomDialog(Context context, String message, String positiveBtnText, OnClickNotifier onClickNotifier) {
        super(context);
        this.context = context;
        this.positiveBtnText = positiveBtnText;
        this.mOnClickNotifier = onClickNotifier;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must supply positive_btn and content_tv, since both are used straight after
        // lookup; only the positive button gets a listener.
        setContentView(R.layout.simple_custom_dialog_view);
        yes = findViewById(R.id.positive_btn);
        contentTextView = findViewById(R.id.content_tv);
        contentTextView.setText(message);
        yes.setText(positiveBtnText);
        yes.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive_btn:
                mOnClickNotifier.onClickOk(true);
                dismiss();
                break;
            default:
                break;
        }
        // Runs after the switch for any clicked view, so the dialog closes even for ids other than
        // positive_btn.
        dismiss();
    }
}
