/*
 * Collects a feedback message and sends it to the server with the user's name and mobile number,
 * both read from the stored user details. It also sends any order ID and recharge type passed in
 * the starting intent. onCreate reads those extras and wires the done and back icons, and tapping
 * done runs sendFeedBack. sendFeedBack checks the text, builds the JSON body and hands it to an
 * NWTransactionTask. That task's callback either thanks the user and closes the screen or shows
 * the returned message.
 */
package com.jalratix.swipe;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.views.utils.WindowsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends AppCompatActivity {
    private EditText mMessageEditText;
    private PreferenceData mPreferenceData;
    /**
     * Both extras default to an empty string, so the request body always carries the OrderId and
     * RechargeType keys even when the intent lacks them.
     */
    private String mOrderID = "";
    private String mRechargeType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mPreferenceData = Manager.getInstance().getPreferenceData();
        if (getIntent().hasExtra("OrderId")) {
            mOrderID = getIntent().getStringExtra("OrderId");
        }
        if (getIntent().hasExtra("RechargeType")) {
            mRechargeType = getIntent().getStringExtra("RechargeType");
        }

        ImageView doneAction = findViewById(R.id.action_done);
        doneAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendFeedBack();
            }
        });

        // The back arrow is found by the framework's home id inside this layout, and tapping it
        // only closes the screen.
        ImageView backButton = findViewById(android.R.id.home);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // For Arabic, which reads right to left, the back icon is swapped for a forward arrow. API
        // 21 and above pass the theme to getDrawable, and older versions use the one-argument
        // overload.
        if (Manager.getSelectedLanguage(this).equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1, ContactUsActivity.this.getTheme()));
            } else {
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1));
            }
        }

        mMessageEditText = findViewById(R.id.feedback_etv);

    }

    /**
     * send feed back to the server.
     */

    private void sendFeedBack() {
        WindowsUtils.hideSoftKeyboard(this);
        String message = mMessageEditText.getText().toString().trim();
        // The text is trimmed first, so a message of only spaces counts as empty: it shows the
        // prompt toast and nothing is sent.
        if (message.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_enter_your_feedback),Toast.LENGTH_SHORT).show();
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                // If the stored details are not valid JSON, or lack ContactNumber, FirstName or
                // LastName, the exception is only printed. The request is still sent with the keys
                // put before the failure; for example, it carries only Description when
                // ContactNumber is missing.
                JSONObject userData = new JSONObject(mPreferenceData.getUserDetails());
                jsonObject.put("Description", message);
                jsonObject.put("Mobile", userData.getString("ContactNumber"));
                // The first and last names are joined by one space, so "A" and "B" give "A B".
                jsonObject.put("Name", userData.getString("FirstName") + " " + userData.getString("LastName"));
                jsonObject.put("OrderId", mOrderID);
                jsonObject.put("RechargeType", mRechargeType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new NWTransactionTask(ContactUsActivity.this, Constants.T_CONTACT_US, new Results() {
                @Override
                public void onResult(String message, boolean isSuccess) {
                    try {
                        JSONObject userData = new JSONObject(mPreferenceData.getUserDetails());
                        // On success the thanks toast is shown and the screen finishes. On failure
                        // the callback's message is shown and the screen stays open, so the user
                        // can send again.
                        if (isSuccess) {
                            Toast.makeText(ContactUsActivity.this,
                                    getString(R.string.thanks_for_contac_us),Toast.LENGTH_SHORT).show();

                            finish();
                        } else {
                            Toast.makeText(ContactUsActivity.this, message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, "https://api.walletservice.example/wallet/api/Customer/ContactUs ", true).execute(jsonObject);
        }
    }
}
