/*
 * Shows the signed-in user's profile from stored user-detail JSON and lets the user bind the
 * connected card reader to the account. onCreate parses the stored details and asks the server for
 * fresh ones, and its success callback calls init. onCreateView wires the edit icon and the
 * device-ID button and also calls init. init fills every text view from PreferenceData and colours
 * the reader ID by whether the connected reader's serial matches the saved SwapCardId. Server
 * results arrive through Results callbacks from NWTransactionTask and redraw the view with init
 * again.
 */
package com.jalratix.swipe.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.i.OnClickNotifier;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.views.utils.CustomDialog;
import com.jalratix.swipe.views.utils.WindowsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountMainFragment extends Fragment {

    /**
     * Set in onCreate and onCreateView and cleared in onDestroyView, so other code sees null once
     * the view is gone.
     */
    public static AccountMainFragment sInstance;
    private ImageView mEditImageView;
    private TextView mNameTextView, mCityTextView, mFirstCharTextView, mContactsNumberTextView, mCivilIdTextView, mEmailIdTextView,
            mBranchTextView ,mSwapIDTextView;
    private JSONObject mUserDetailsJsonObject;
    private PreferenceData mPreferenceData;
    private TextView mUpdateSwipeIDTextView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        mPreferenceData = Manager.getInstance().getPreferenceData();

        // A parse failure only logs and leaves the field null; updateUserDetails then parses again
        // before building its request.
        try {
            mUserDetailsJsonObject = new JSONObject(mPreferenceData.getUserDetails());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateUserDetails();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sInstance = null;
    }


    /**
     * Reparses the stored details on each call and compares the manager's reader serial with
     * SwapCardId; a missing key or bad JSON makes the result false.
     */
    private boolean isValidDeviceConnected(){
        boolean connected= false;
        try {
            JSONObject  userDetails = new JSONObject(mPreferenceData.getUserDetails());
            String serialNo = Manager.getInstance().getSwapDeviceSerialNumber();
            String swapSerialNo = userDetails.getString("SwapCardId");
            if(serialNo.equals(swapSerialNo)){
                connected = true;
            }else {
                connected = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return connected;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sInstance = this;
        View view = inflater.inflate(R.layout.fragment_account_main_new, container, false);
        mEditImageView = view.findViewById(R.id.edit_now_iv);
        // Opens the profile edit dialog through the activity's fragment manager, tagged "Edit".
        mEditImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Whatever the dialog reports, success or not, the profile is redrawn from the
                // stored details.
                UpdateProfileAlertDialog.getInstance(new Results() {
                    @Override
                    public void onResult(String message , boolean isSuccess) {
                        init(1);
                        Log.v("TAG", "isSuccess : mUserDetailsJsonObject :");
                    }
                }).show(fm, "Edit");
            }
        });


        mNameTextView = view.findViewById(R.id.user_name_tv);
        mCityTextView = view.findViewById(R.id.company_name_tv);
        mFirstCharTextView = view.findViewById(R.id.name_first_ltr_tv);
        mContactsNumberTextView = view.findViewById(R.id.contact_number_tv);
        mCivilIdTextView = view.findViewById(R.id.civil_id_tv);
        mEmailIdTextView = view.findViewById(R.id.email_tv);
        mBranchTextView = view.findViewById(R.id.branch_tv);
        mSwapIDTextView = view.findViewById(R.id.device_id_tv);
        mUpdateSwipeIDTextView = view.findViewById(R.id.update_device_id_btn);
        mUpdateSwipeIDTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connected reader the user only sees a prompt, and nothing is sent.
                if(!Manager.getInstance().isDeviceConnected()){
                    CustomDialog customDialog = new CustomDialog(getActivity(), getString(R.string.please_connect_device), getString(R.string.ok),
                            getString(R.string.cancel), new OnClickNotifier() {
                        @Override
                        public void onClickOk(boolean isClicked) {

                        }
                    });
                    customDialog.show();
                    return;
                }
                try {
                    JSONObject  userDetails = new JSONObject(mPreferenceData.getUserDetails());
                    // Because "ID" is read first, a details record without it ends the click in
                    // the catch, before any dialog appears.
                    String messengerID = userDetails.getString("ID");
                    // When the reader serial differs from the saved one, the user is shown the
                    // saved ID and asked to replace it; a matching serial just shows a
                    // confirmation toast.
                    if(!isValidDeviceConnected()){
                        CustomDialog customDialog = new CustomDialog(getActivity(), getString(R.string.saved_device_id)
                                +userDetails.getString("SwapCardId")
                                +"\n\n"+getString(R.string.ask_for_save_device_id), getString(R.string.yes),
                                getString(R.string.no), new OnClickNotifier() {
                            @Override
                            public void onClickOk(boolean isClicked) {
                                if (isClicked) {
                                    // Sends the user's ID and the current reader serial; on
                                    // success the view is redrawn, and init recolours the ID by a
                                    // fresh comparison.
                                    new NWTransactionTask(getActivity(), Constants.T_UPDATE_SWAP_DEVICE_ID, new Results() {
                                        @Override
                                        public void onResult(String message, boolean isSuccess) {
                                            if(isSuccess){
                                                Toast.makeText(getActivity(), getString(R.string.device_id_save_successfully), Toast.LENGTH_LONG).show();
                                                init(1);
                                            }else {
                                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                                            }

                                        }
                                    }, "https://api.swipeportal.example/api/UpdateSwapCard?id=" + messengerID + "&" + "swapcardID=" + Manager.getInstance().getSwapDeviceSerialNumber(), true)
                                            .execute();

                                }

                            }
                        });
                        customDialog.show();
                    }else {
                        Toast.makeText(getActivity(), getString(R.string.device_id_oky), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        init(1);

        return view;
    }
    private boolean mSwapTextFlag = false;
    /**
     * Rebuilds the fields from a fresh parse of the stored details. Each field is set only when
     * its key is present, so absent keys leave earlier text in place. A JSONException from any
     * getString stops the fill part-way.
     */
    public void init(int flagForJustUpdate) {
        try {

            mUserDetailsJsonObject = new JSONObject(mPreferenceData.getUserDetails());
            if (mUserDetailsJsonObject != null) {
                if (mUserDetailsJsonObject.has("FirstName")) {

                    String temp = "";
                    String name = "";
                    temp = mUserDetailsJsonObject.getString("FirstName");
                    temp += " ";
                    // LastName is added only when it is present and not empty, so a lone first
                    // name keeps its trailing space.
                    temp += (!mUserDetailsJsonObject.isNull("LastName") && !mUserDetailsJsonObject.getString("LastName").equalsIgnoreCase("")) ? mUserDetailsJsonObject.getString("LastName") : "";
                    name = temp;
                    // Latin text in an Arabic UI is aligned to the end; Arabic text, or any text
                    // in a non-Arabic UI, is aligned to the start. Company, email and branch below
                    // follow the same rule, and a missing or "null" value there is also aligned to
                    // the start.
                    if(!WindowsUtils.isArabicString(name) && WindowsUtils.isArabic(getActivity())) {
                        mNameTextView.setGravity(Gravity.END);
                        Log.v("TAG" , "WindowsUtils.isArabicString(name) :"+WindowsUtils.isArabicString(name));

                    }else {
                        mNameTextView.setGravity(Gravity.START);
                    }
                    mNameTextView.setText(name);

                    String finalDisplay="";
                    String firstName = mUserDetailsJsonObject.getString("FirstName");
                    String lastName = mUserDetailsJsonObject.getString("LastName");
                    // Avatar letters: with no usable last name, the first two letters of the first
                    // name are used, otherwise the two initials. For example, "sara" with "null"
                    // gives "SA", "A" alone gives "A", and "john" with "smith" gives "JS".
                    // LastName is read with getString here, so if that key is absent the catch
                    // ends init before the later fields.
                    if (lastName == null || "null".equalsIgnoreCase(lastName) || lastName.isEmpty()) {
                        if (firstName.length() > 1) {
                            finalDisplay = firstName.substring(0, 2);
                        } else {
                            finalDisplay = firstName.substring(0, 1);
                        }
                    } else {
                        finalDisplay = firstName.substring(0, 1) + lastName.substring(0, 1);
                    }
                    mFirstCharTextView.setText(finalDisplay.toUpperCase());

                }

                if (mUserDetailsJsonObject.has("CompanyName")) {
                    String temp = mUserDetailsJsonObject.getString("CompanyName");
                    if(temp == null || "null".equalsIgnoreCase(temp) || WindowsUtils.isArabicString(temp)) {
                        mCityTextView.setGravity(Gravity.START);
                    }else if(WindowsUtils.isArabic(getActivity())){
                        mCityTextView.setGravity(Gravity.END);
                    }else {
                        mCityTextView.setGravity(Gravity.START);
                    }
                    // A literal "null" from the JSON is shown as an empty company name.
                    mCityTextView.setText(temp == null || "null".equalsIgnoreCase(temp) ? "" : temp);
                }

                if (mUserDetailsJsonObject.has("ContactNumber")) {
                    mContactsNumberTextView.setText(mUserDetailsJsonObject.getString("ContactNumber"));
                }
                if (mUserDetailsJsonObject.has("Email")) {
                    String temp = mUserDetailsJsonObject.getString("Email");

                    if(temp == null || "null".equalsIgnoreCase(temp) || WindowsUtils.isArabicString(temp)) {
                        mEmailIdTextView.setGravity(Gravity.START);
                    }else if(WindowsUtils.isArabic(getActivity())){
                        mEmailIdTextView.setGravity(Gravity.END);
                    }else {
                        mEmailIdTextView.setGravity(Gravity.START);
                    }
                    mEmailIdTextView.setText(temp == null ? "" : temp);
                }
                if (mUserDetailsJsonObject.has("CivilID")) {
                    // Shows "N/A" for a civil ID that is the text "null" or empty.
                    String temp =(!mUserDetailsJsonObject.getString("CivilID").equals("null") && mUserDetailsJsonObject.getString("CivilID") != null &&
                            !mUserDetailsJsonObject.getString("CivilID").isEmpty() )? mUserDetailsJsonObject.getString("CivilID") : "N/A";
                    mCivilIdTextView.setText(temp );
                }
                if (mUserDetailsJsonObject.has("BranchName")) {
                    String temp = mUserDetailsJsonObject.getString("BranchName");
                    if(temp == null || "null".equalsIgnoreCase(temp) || WindowsUtils.isArabicString(temp)) {
                        mBranchTextView.setGravity(Gravity.START);
                    }else if(WindowsUtils.isArabic(getActivity())){
                        mBranchTextView.setGravity(Gravity.END);
                    }else {
                        mBranchTextView.setGravity(Gravity.START);
                    }
                    mBranchTextView.setText(temp );
                }

                // The reader ID comes from the manager's static field, not the stored details, and
                // falls back to "N/A".
                String temp = !Manager.sCardSwipeDeviceID.isEmpty() ?
                        Manager.sCardSwipeDeviceID : "N/A";
                Log.v("TAG" , "TextUtils.isDigitsOnly(swapID : "+TextUtils.isDigitsOnly(temp));
                // Digits-only IDs in an Arabic UI keep the layout's gravity. Otherwise, Arabic
                // text or a non-Arabic UI aligns to the start and the rest aligns to the end, so
                // "N/A" in an Arabic UI goes to the end.
                if(!TextUtils.isDigitsOnly(temp) || !WindowsUtils.isArabic(getActivity())) {
                    if (WindowsUtils.isArabicString(temp) || !WindowsUtils.isArabic(getActivity())) {
                        mSwapIDTextView.setGravity(Gravity.START);
                    } else {
                        mSwapIDTextView.setGravity(Gravity.END);
                    }
                }
                mSwapIDTextView.setText(temp);




                // Gray marks a reader whose serial matches the saved SwapCardId; red marks a
                // mismatch or a parse failure.
                if(isValidDeviceConnected()){
                    mSwapIDTextView.setTextColor(getResources().getColor(R.color.gray_4));
                }else {
                    mSwapIDTextView.setTextColor(getResources().getColor(R.color.red));
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the user up by the stored ContactNumber; only a successful result redraws the view,
     * and failures are ignored here.
     */
    private void updateUserDetails() {

        try {
            if(mUserDetailsJsonObject == null){
                mUserDetailsJsonObject = new JSONObject(mPreferenceData.getUserDetails());
            }
            new NWTransactionTask(getActivity(), Constants.T_GET_USER_DETAILS, new Results() {
                @Override
                public void onResult(String message , boolean isSuccess) {
                    if(isSuccess) {
                        init(1);
                    }
                }
            }, "https://api.swipeportal.example/api/GetUser?" + "phonenumber=" + mUserDetailsJsonObject.getString("ContactNumber"), false)
                    .execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a body from the stored ContactNumber, the first and last names and the saved
     * SwapCardId, and posts it as the update-user request; toasts stop the request when either
     * name is empty.
     */
    private void updateProfile() {
        JSONObject jSonObject = new JSONObject();
        String firstName = "";
        String lastName = "";
        String swipeId = "";
        try {
            // A missing SwapCardId only logs, and an empty one is sent.
            swipeId = mUserDetailsJsonObject.getString("SwapCardId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (firstName.isEmpty()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.Please_enter_first_name), Toast.LENGTH_LONG).show();
        } else if (lastName.isEmpty()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.Please_enter_last_name), Toast.LENGTH_LONG).show();
        } else {
            try {
                JSONObject userData = new JSONObject(mPreferenceData.getUserDetails());
                jSonObject.put("ContactNumber", userData.getString("ContactNumber"));
                jSonObject.put("FirstName", firstName);
                jSonObject.put("LastName", lastName);
                jSonObject.put("SwapCardId", swipeId);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The server message is shown either way; only success redraws the view, with init(0).
            new NWTransactionTask(getActivity(), Constants.T_UPDATE_PROFILE, new Results() {
                @Override
                public void onResult(String message, boolean isSuccess) {
                    try {
                        JSONObject userData = new JSONObject(mPreferenceData.getUserDetails());
                        if (isSuccess) {
                            init(0);

                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, "https://api.swipeportal.example/api/UpdateUser", true).execute(jSonObject);
        }
    }


}
