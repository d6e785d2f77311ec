/*
 * Shows a dialog for editing the user's first and last name, pre-filled from the user details JSON
 * kept in preferences. The update button checks both names. It then sends them, with the stored
 * contact number and card id, through a network task. On success the new names are written back
 * into the stored JSON and the caller's Results is told. The dialog closes after either outcome,
 * and onDismiss reports to the caller again unless that report has already been made.
 */
package com.jalratix.swipe.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.views.utils.WindowsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileAlertDialog extends DialogFragment implements
		 View.OnClickListener {
	/**
	 * Caller's callback, set only by getInstance; a dialog rebuilt by the system through the empty
	 * constructor has it null.
	 */
	private Results mResults;
	private TextView mButtonUpdate;
	private TextView mCancelButton;
	private EditText mobile, deviceid, email, branch, civil;
	private EditText mFName;
	private EditText mLname;
	private ImageView cancel;

	/**
	 * Stored user details parsed when the view is created; it stays null if that JSON does not
	 * parse, and the success path updates it in place before saving it back.
	 */
	private JSONObject mUserDetailsJsonObject;
	private PreferenceData mPreferenceData;

	public UpdateProfileAlertDialog() {
	}

	/**
	 * Use this instead of the constructor so the callback is attached; it is held in a field, not
	 * in the fragment arguments, so it does not survive recreation.
	 */
	public static UpdateProfileAlertDialog getInstance(Results results) {
		UpdateProfileAlertDialog alert = new UpdateProfileAlertDialog();
		alert.mResults = results;
		return alert;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mPreferenceData = Manager.getInstance().getPreferenceData();
		try {
			mUserDetailsJsonObject = new JSONObject(mPreferenceData
					.getUserDetails());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final View rootView = inflater.inflate(R.layout.update_profile_view, container,
				false);
		
		// Focus changes reported by the keyboard helper for the root layout hide the soft
		// keyboard.
		WindowsUtils.setupUIForKeyboardUtils(rootView.findViewById(R.id.update_profile_root),
		new WindowsUtils.OnChangeFocus() {

			@Override
			public void hideKeyboardNow(boolean isFocused) {
				Log.v("TAG","hideKeyboardNow");
				WindowsUtils.hideKeyboard(rootView,getActivity());
			}
		});


		mButtonUpdate = rootView.findViewById(R.id.update_btn);
		mButtonUpdate.setOnClickListener(this);

		mCancelButton = rootView.findViewById(R.id.cancel_btn);
		mCancelButton.setOnClickListener(this);

		mFName = rootView.findViewById(R.id.f_name_etv);
		mLname = rootView.findViewById(R.id.l_name_etv);

		// Window features must be requested before content is added, which is why this runs here,
		// before the returned view is placed in the dialog.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		init();

		return rootView;

	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A dialog restored by the system has no caller to tell, and one that already told its
		// caller of a saved profile does not tell it again.
		if (mResults != null) {
			mResults.onResult("", true);
		}
	}

	/**
	 * Only keys present in the stored JSON are copied, so a missing FirstName or LastName leaves
	 * its field blank.
	 */
	private void init() {

		try {
			if (mUserDetailsJsonObject != null) {

				if (mUserDetailsJsonObject.has("FirstName")) {
					mFName.setText(mUserDetailsJsonObject.getString("FirstName"));
				}
				if (mUserDetailsJsonObject.has("LastName")) {
					mLname.setText(mUserDetailsJsonObject
							.getString("LastName"));
				}

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.cancel_btn:
			dismiss();
			break;
		case R.id.update_btn:
			updateProfile();
			break;
		default:
			break;
		}

	}

	private void updateProfile() {
		JSONObject jsonObject = new JSONObject();
		// Trimmed, so a name made only of spaces counts as empty and is rejected below.
		final String fname = mFName.getText().toString().trim();
		final String lname = mLname.getText().toString().trim();

		// First name is checked before last name, so each tap shows at most one toast.
		if (fname.isEmpty()) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.Please_enter_first_name), Toast.LENGTH_LONG).show();
			return;

		} else if (lname.isEmpty()) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.Please_enter_last_name), Toast.LENGTH_LONG)
					.show();
			return;
		}
		JSONObject userData;

		try {
			// Read from preferences rather than from the held object, so the body carries the
			// contact number and card id as currently stored.
			userData = new JSONObject(mPreferenceData.getUserDetails());

			jsonObject.put("ContactNumber", userData.getString("ContactNumber"));
			jsonObject.put("FirstName", fname);
			jsonObject.put("LastName", lname);
			jsonObject.put("SwapCardId", userData.getString("SwapCardId"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		NWTransactionTask updateProfileTask = new NWTransactionTask(getActivity(), Constants.T_UPDATE_PROFILE,
				new Results() {
					@Override
					public void onResult(String message, boolean isSuccess) {

						try {
							JSONObject userData = new JSONObject(
									mPreferenceData.getUserDetails());

							if (isSuccess) {
								mUserDetailsJsonObject.put(
										"FirstName", fname);
								mUserDetailsJsonObject.put(
										"LastName", lname);

								mPreferenceData
										.setUserDetails(mUserDetailsJsonObject
												.toString());

								// The caller hears of success here. The field is then cleared
								// before dismiss() below, so onDismiss does not report it a second
								// time.
								mResults.onResult("", true);
								mResults = null;
								Toast.makeText(getActivity(),
										message, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(),
										message, Toast.LENGTH_SHORT).show();
							}

							// Runs after both outcomes, so a failed update shows its message and
							// still closes the dialog.
							dismiss();

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}, "https://api.paygateway.example/api/UpdateUser", true);

		updateProfileTask.execute(jsonObject);
	}
 
}
