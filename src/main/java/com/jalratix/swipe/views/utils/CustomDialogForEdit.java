/*
 * Edits the price and quantity of one cart item in a dialog with no title. The item JSON supplies
 * "price" as the line total and "qty". onCreate derives a unit price from them, and two text
 * watchers keep the unit price, quantity and total in step: each edit recomputes total = unit
 * price × quantity and redraws the total label. On the positive button the inputs are checked, the
 * total and quantity are written to each cart entry in PreferenceData whose "id" matches the item,
 * and the OnClickNotifier hears true. The negative button reports false, and either button closes
 * the dialog.
 */
package com.jalratix.swipe.views.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.i.OnClickNotifier;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialogForEdit extends Dialog implements
        View.OnClickListener {
    public Button yes, no;
    public Context context;
    public Dialog dialog;
    private TextView mTotalAmountTextView;
    private EditText mAmountEditText, mQuantityEditText;
    private JSONObject jsonObject;
    /**
     * Unit price, quantity and total are shared by both watchers and onClick; each watcher
     * recomputes the total from the other two after its own field changes.
     */
    private double mUnitPrice = 0;
    private double mTotalAmount = 0;
    private String positiveBtnText, negativeBtnText, message;

    private long mQuantityOfItems = 0;
    private OnClickNotifier mOnClickNotifier;
    private PreferenceData mPreferenceData;
    /**
     * Three decimals with US symbols, so the text uses a dot that Double.parseDouble reads back:
     * 2.5 shows as "2.500".
     */
    private static DecimalFormat df2 = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));


    public CustomDialogForEdit(Context context, JSONObject jsonObject, String positiveBtnText, String negativeBtnText, OnClickNotifier onClickNotifier) {
        super(context);
        this.context = context;
        this.positiveBtnText = positiveBtnText;
        this.negativeBtnText = negativeBtnText;
        this.mOnClickNotifier = onClickNotifier;
        this.jsonObject = jsonObject;
        // The cart is held as a JSON array string in PreferenceData, taken from the Manager
        // singleton once here.
        mPreferenceData = Manager.getInstance().getPreferenceData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_view_for_edit);
        yes = findViewById(R.id.positive_btn);
        no = findViewById(R.id.negative_btn);

        mAmountEditText = findViewById(R.id.input_amount);
        mAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lone "." is cleared rather than parsed, and clearing fires this watcher again
                // with an empty string, which sets the unit price to 0. Empty input counts as 0,
                // so the total shows 0.000 until a number is typed.
                String resultAmount = s.toString().trim();
                if (!resultAmount.isEmpty()) {
                    if (resultAmount.equals(".")) {
                        mAmountEditText.setText("");
                    } else
                        updateUnitPrice(resultAmount);
                } else {
                    updateUnitPrice("0");
                }
            }
        });
        mQuantityEditText = findViewById(R.id.input_quantity);
        mQuantityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty quantity counts as 0, which makes the total 0 until digits are typed.
                String resultQty = s.toString().trim();
                if (!resultQty.isEmpty()) {
                    updateQuantity(resultQty);
                } else {
                    updateQuantity("0");
                }
            }
        });
        mTotalAmountTextView = findViewById(R.id.total_amount);
        try {
            // "price" holds the line total, not the unit price: price "10" with qty "2" gives a
            // unit price of 5. A missing key or a number that can't be parsed jumps to the catch
            // and skips the rest of this block, so the fields are not filled here.
            mTotalAmount = Double.parseDouble(jsonObject.getString("price").trim());
            mQuantityOfItems = Long.parseLong(jsonObject.getString("qty").trim());
            mUnitPrice = mTotalAmount / mQuantityOfItems;
            // Each setText fires its watcher. The quantity goes first so updateQuantity uses the
            // unit price just computed. The amount goes second, and its watcher recomputes the
            // total from the rounded text ("3.333" × 3 gives 9.999), so the stored total is
            // taken back: an item saved unchanged keeps its price of 10.
            mQuantityEditText.setText("" + mQuantityOfItems);
            mAmountEditText.setText(df2.format(mUnitPrice));
            mTotalAmount = Double.parseDouble(jsonObject.getString("price").trim());
            mTotalAmountTextView.setText(context.getString(R.string.total_amount) + df2.format(mTotalAmount));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        yes.setText(positiveBtnText);
        no.setText(negativeBtnText);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    private void updateUnitPrice(String resultAmount) {
        // Called from the amount watcher: unit "2.5" with quantity 4 gives a total of 10, shown as
        // the total label followed by "10.000".
        mUnitPrice = Double.parseDouble(resultAmount);
        mTotalAmount = mUnitPrice * mQuantityOfItems;
        mTotalAmountTextView.setText(context.getString(R.string.total_amount) + df2.format(mTotalAmount));
    }

    private void updateQuantity(String resultQty) {
        // Called from the quantity watcher: with a unit price of 2.5, quantity "6" makes the total
        // 15.
        mQuantityOfItems = Long.parseLong(resultQty);
        mTotalAmount = mUnitPrice * mQuantityOfItems;
        mTotalAmountTextView.setText(context.getString(R.string.total_amount) + df2.format(mTotalAmount));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive_btn:
                // Checks run in order: quantity empty, amount empty, amount ".", quantity not
                // above 0, amount not above 0. The first that fails shows a toast and returns, so
                // the dialog stays open.
                String amount = mAmountEditText.getText().toString().trim();
                String quantity = mQuantityEditText.getText().toString().trim();
                if (quantity.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.Please_enter_quantity),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (amount.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.Please_enter_amount),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (amount.equals(".")) {
                    mAmountEditText.setText("");
                    Toast.makeText(context, context.getString(R.string.Please_enter_amount),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (Long.parseLong(quantity) <= 0) {
                    Toast.makeText(context, context.getString(R.string.quantity_should_be_grater_than_zero),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (amount.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.Please_enter_amount),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (Float.parseFloat(amount) <= 0) {
                    Toast.makeText(context, context.getString(R.string.Amount_should_be_grater_than_zero),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The saved total and quantity are the values the watchers last computed, not
                // values read again from the fields. With an empty cart string nothing is written,
                // yet the listener still hears true.
                String temp = mPreferenceData.getCartInfo();
                if (!temp.isEmpty()) {
                    try {
                        JSONArray jsonArray = new JSONArray(temp);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.getJSONObject(i).getString("id").equals(jsonObject.getString("id"))) {
                                // The line total, not the unit price, is stored under "price",
                                // which matches how onCreate reads it back.
                                jsonArray.getJSONObject(i).put("price", mTotalAmount);
                                jsonArray.getJSONObject(i).put("qty", mQuantityOfItems);
                            }

                        }
                        mPreferenceData.setCartInfo(jsonArray.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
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
        // Runs after the switch for any clicked view, so every click that gets this far closes the
        // dialog; positive clicks that fail a check return before reaching it.
        dismiss();
    }
}
