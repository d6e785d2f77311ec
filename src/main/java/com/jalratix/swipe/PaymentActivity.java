/*
 * Hosts either a card payment or the details of a past payment, chosen by whether the launching
 * intent carries INTENT_FROM_ORDER. With the extra, PaymentMainFragment is switched to the success
 * view and the toolbar shows its settings and home icons. Without it, the card extras go to the
 * payment fragment, the icons stay hidden, and back presses cancel the transaction through
 * KentPaymentFragment. The static showMenu reaches the current instance through sInstance to
 * reveal the icons and details title.
 */
package com.jalratix.swipe;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.views.PaymentMainFragment;
import com.jalratix.swipe.views.payment.KentPaymentFragment;
import com.jalratix.swipe.views.payment.PaymentSuccessFragment;
import com.jalratix.swipe.views.utils.WindowsUtils;

public class PaymentActivity extends AppCompatActivity {

    private PreferenceData mPreferenceData;
    private static PaymentActivity sInstance;
    private ImageView mSettingsAction;
    private Menu mMenu;
    private ImageView mHomeImageView;
    private TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set before the mode is chosen, so that showMenu can reach this instance.
        sInstance = this;
        mHomeImageView = findViewById(R.id.home_action);
        mHomeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home icon clears the task and starts HomeActivity as the new root.
                Intent in = new Intent(PaymentActivity.this, HomeActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);
                finish();

            }
        });
        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mPreferenceData = Manager.getInstance().getPreferenceData();

        mSettingsAction = findViewById(R.id.setting_action);
        mSettingsAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMenu != null)
                    mMenu.performIdentifierAction(R.id.action_more, 0);

            }
        });
        ImageView backButton = findViewById(android.R.id.home);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the presence of INTENT_FROM_ORDER is checked, so any value, even false,
                // selects details mode.
                if (getIntent().hasExtra("INTENT_FROM_ORDER")) {
                    finish();
                } else {
                    // In payment mode, back cancels the transaction while Manager reports the
                    // payment page is active, and otherwise simply closes.
                    if (Manager.getInstance().isInKentPage()) {
                        KentPaymentFragment.cancelTransaction();

                    } else {
                        finish();
                    }
                }
            }
        });
        if (Manager.getSelectedLanguage(this).equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1, getTheme()));
            else
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1));
        }

        mTitleTextView = findViewById(R.id.title_text_view);
        if (getIntent().hasExtra("INTENT_FROM_ORDER")) {
            PaymentMainFragment.switchFragmentPaymentSuccess();
            mTitleTextView.setText(getString(R.string.payment_details));
            mSettingsAction.setVisibility(View.VISIBLE);
            mHomeImageView.setVisibility(View.VISIBLE);
        } else {
            mHomeImageView.setVisibility(View.GONE);
            mTitleTextView.setText(getString(R.string.Knet));
            // Payment mode reads its five card and amount extras from getExtras(), so launching it
            // with no extras at all throws here.
            PaymentMainFragment.switchFragmentPaymentKent(getIntent().getExtras().getString("nameOnCard"),
                    getIntent().getExtras().getString("cardNumber"), getIntent().getExtras().getString("expMonth"),
                    getIntent().getExtras().getString("expYear"), getIntent().getExtras().getString("amount"));
            mSettingsAction.setVisibility(View.GONE);
        }

    }


    /**
     * Relies on sInstance, so it acts on the most recently created instance and throws if none
     * exists yet.
     */
    public static void showMenu() {
        sInstance.mSettingsAction.setVisibility(View.VISIBLE);
        sInstance.mHomeImageView.setVisibility(View.VISIBLE);
        sInstance.mTitleTextView.setText(sInstance.getString(R.string.payment_details));
    }


    @Override
    public void onBackPressed() {
        if (getIntent().hasExtra("INTENT_FROM_ORDER")) {
            finish();

        } else {
            // Unlike the toolbar back icon, this path cancels without checking isInKentPage, so it
            // never finishes the activity itself.
            KentPaymentFragment.cancelTransaction();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getIntent().hasExtra("INTENT_FROM_ORDER")) {
                finish();
            } else {
                KentPaymentFragment.cancelTransaction();
            }
        } else if (id == R.id.action_account) {
            Intent in = new Intent(this, MyAccountActivity.class);
            startActivity(in);
        } else if (id == R.id.action_dashboard) {
            Intent in = new Intent(this, DashboardActivity.class);
            startActivity(in);
        } else if (id == R.id.action_order) {
            Intent in = new Intent(this, OrdersActivity.class);
            startActivity(in);
        } else if (id == R.id.action_help) {
            Intent in = new Intent(this, FAQHelpActivity.class);
            startActivity(in);
        } else if (id == R.id.action_contact_us) {
            Intent in = new Intent(this, ContactUsActivity.class);
            // The contact screen receives the payment id held by PaymentSuccessFragment and the
            // fixed type "swipe".
            in.putExtra("OrderId", PaymentSuccessFragment.getPaymentID());
            in.putExtra("RechargeType", "swipe");
            startActivity(in);
        } else if (id == R.id.action_settings) {
            WindowsUtils.alertForLanguageChange(this);
        } else if (id == R.id.action_logout) {
            logout();
        }
        // The superclass handler also runs for every item, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        // Preferences are cleared, and the task is replaced by the login screen with the logout
        // extra.
        mPreferenceData.clearData();
        Intent in = new Intent(this, LoginActivity.class);
        in.putExtra("logout", "YES");
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }
}
