/*
 * Shows a title-less confirmation dialog with a header, a middle line meant for the country code
 * and phone number, a message, and two labelled buttons. The constructor only stores the texts;
 * onCreate inflates the layout and fills the views, so the texts are fixed by the time the dialog
 * is first shown. A tap on the positive button reports true and the negative button reports false
 * to the notifier, then the dialog is dismissed.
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

public class CustomConfirmNumberDialog extends Dialog implements
        View.OnClickListener {

    private TextView headerTextView;
    private TextView contentTextView;
    private TextView bodyTextView;
    public Context context;
    public Dialog dialog;
    public Button yes, no;
    private String message;
    private String positiveBtnText;
    private String negativeBtnText;
    /**
     * Called without a null check in onClick, so a notifier must be supplied.
     */
    private OnClickNotifier mOnClickNotifier;
    private String headerText;
    private String middleText;

    public CustomConfirmNumberDialog(Context context, String header, String countryCodeAndPhoneNumber, String message, String positiveBtn, String negativeBtn, OnClickNotifier onClickNotifier) {
        super(context);
        this.context = context;
        this.positiveBtnText = positiveBtn;
        this.negativeBtnText = negativeBtn;
        this.mOnClickNotifier = onClickNotifier;
        this.message = message;
        this.headerText = header;
        // The middle text is shown unchanged, so any joining of country code and number is done by
        // the caller.
        this.middleText = countryCodeAndPhoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_view_confirm_number);
        yes = findViewById(R.id.positive_btn);
        no = findViewById(R.id.negative_btn);
        // Clearing the transformation stops a button's default all-caps transformation, so the
        // negative label appears in the case passed in, unlike the positive label.
        no.setTransformationMethod(null);
        contentTextView = findViewById(R.id.content_tv);
        contentTextView.setText(message);
        headerTextView = findViewById(R.id.hdr_1_tv);
        headerTextView.setText(headerText);
        bodyTextView = findViewById(R.id.body_1_tv);
        bodyTextView.setText(middleText);
        yes.setText(positiveBtnText);
        no.setText(negativeBtnText);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive_btn:
                // The notifier runs before dismiss, while the dialog is still showing.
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
        // Reached for every view, including ids that match neither button.
        dismiss();
    }
}
