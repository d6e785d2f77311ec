/*
 * Shows a title-less dialog with one message and two labelled buttons, built from the
 * custom_dialog_view layout. The constructor stores texts and the notifier, and onCreate binds and
 * fills the views. A tap on the positive button reports true and the negative button reports false
 * to the notifier before the dialog is dismissed.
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

public class CustomDialog extends Dialog implements
        View.OnClickListener {

    public Context context;
    public Dialog dialog;
    public Button yes, no;
    private String message;
    private String positiveBtnText;
    private String negativeBtnText;
    /**
     * Called in onClick without a null check, so callers must pass a notifier.
     */
    private OnClickNotifier mOnClickNotifier;
    private TextView contentTextView;

    public CustomDialog(Context context, String message, String positiveBtn, String negativeBtn, OnClickNotifier onClickNotifier) {
        super(context);
        this.context = context;
        this.positiveBtnText = positiveBtn;
        this.negativeBtnText = negativeBtn;
        this.mOnClickNotifier = onClickNotifier;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs to run before setContentView; requesting a window feature after content is added
        // fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_view);
        yes = findViewById(R.id.positive_btn);
        no = findViewById(R.id.negative_btn);
        contentTextView = findViewById(R.id.content_tv);
        contentTextView.setText(message);
        yes.setText(positiveBtnText);
        no.setText(negativeBtnText);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive_btn:
                // The callback runs first, so the dialog is still showing while the notifier
                // handles the answer.
                mOnClickNotifier.onClickOk(true);
                dismiss();
                break;
            case R.id.negative_btn:
                mOnClickNotifier.onClickOk(false);
                dismiss();
                break;
            default:
                break;
        }
        // Runs after the switch for any clicked view, including ids matching neither button.
        dismiss();
    }
}
