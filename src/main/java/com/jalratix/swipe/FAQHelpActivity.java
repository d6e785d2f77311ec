/*
 * Shows the server's questions and answers in a list that starts empty and is filled once a
 * network request succeeds. onCreate builds the screen, stores itself in a static field and starts
 * the request. The static alert methods act on that stored instance, so they only work after
 * onCreate has run. A ViewFlipper switches between an offline view and the list as the network
 * state changes, and onResume rechecks the state each time the screen returns.
 */
package com.jalratix.swipe;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalratix.swipe.adapter.FAQListAdapter;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.net.HttpConnectionHelper;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.views.utils.WindowsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the questions and answers that the server holds.
 */
public class FAQHelpActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read by both static methods, so those methods act on whichever instance
     * ran onCreate last.
     */
    private static FAQHelpActivity sInstance;
    private ViewFlipper mViewFlipper;
    private FAQListAdapter mFAQListAdapter;

    public static void showLanguageChangeAlert() {
        WindowsUtils.alertForLanguageChange(sInstance);
    }

    /**
     * Child 0 is the offline view and child 1 the list, as in LoginActivity.
     */
    public static void showNetworkStateChangeAlert(int networkType, boolean isConnected) {
        // With two children, showNext wraps from 1 back to 0, so one showNext call toggles the
        // view; each branch checks the current child first so a repeated state leaves the view as
        // it is.
        if (isConnected) {
            if (sInstance.mViewFlipper.getDisplayedChild() == 0) {
                sInstance.mViewFlipper.showNext();
            }
        } else {
            if (sInstance.mViewFlipper.getDisplayedChild() == 1) {
                sInstance.mViewFlipper.showNext();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must be set before onResume calls showNetworkStateChangeAlert, which reads the view
        // flipper through this field.
        sInstance = this;

        ImageView backButton = findViewById(android.R.id.home);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // For Arabic, a right-to-left layout, the back button gets the forward-pointing arrow.
        if (Manager.getSelectedLanguage(this).equals("ar")) {
            // The getDrawable overload that takes a theme needs Lollipop or newer, so older
            // devices use the overload without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1, getTheme()));
            else
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1));
        }

        mViewFlipper = findViewById(R.id.faq_view_flipper);
        RecyclerView recyclerView = findViewById(R.id.faq_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list so the RecyclerView has an adapter before the data arrives;
        // getFAQs later replaces the list through updateList.
        mFAQListAdapter = new FAQListAdapter(new ArrayList<JSONObject>(), this);
        recyclerView.setAdapter(mFAQListAdapter);

        getFAQs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // networkType is not read by showNetworkStateChangeAlert, so -1 is passed.
        showNetworkStateChangeAlert(-1, new HttpConnectionHelper(sInstance).isNetworkAvailable());
    }

    private void getFAQs() {
        new NWTransactionTask(this, Constants.T_FAQ, new Results() {
            @Override
            public void onResult(String message, boolean isSuccess) {
                if (isSuccess) {
                    try {
                        // The list is read from the stored temporary FAQ data, not from the
                        // callback's message.
                        JSONArray faqArray = new JSONArray(Manager.getInstance().getPreferenceData().getTempFAQs());
                        List<JSONObject> faqList = new ArrayList<>();
                        for (int i = 0; i < faqArray.length(); i++) {
                            faqList.add(faqArray.getJSONObject(i));
                        }
                        mFAQListAdapter.updateList(faqList);
                    } catch (JSONException e) {
                        // Malformed JSON is printed and dropped, and the list keeps its current
                        // entries.
                        e.printStackTrace();
                    }
                } else {
                    // On failure the message from the task is shown as a toast.
                    Toast.makeText(FAQHelpActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }, Constants.GET_FAQ_HELP_URL, true).execute();
    }
}
