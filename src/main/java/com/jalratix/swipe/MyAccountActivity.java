/*
 * Account screen whose layout holds the merchant's details. It reuses the home menu, with its own
 * account entry hidden, and a toolbar settings icon opens that menu. The menu object is kept once
 * Android creates it so the icon can open the overflow item. Each other menu entry opens another
 * screen, opens the language picker or logs out.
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
import android.widget.ImageView;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.views.utils.WindowsUtils;

/**
 * Hosts AccountMainFragment, which shows and edits the merchant's details.
 */
public class MyAccountActivity extends AppCompatActivity {

    /**
     * Null until onCreateOptionsMenu runs; a tap on the settings icon before that does nothing.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView settingsAction = findViewById(R.id.setting_action);
        settingsAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the overflow item as if it had been tapped, which shows the rest of the
                // menu.
                if (mMenu != null)
                    mMenu.performIdentifierAction(R.id.action_more, 0);
            }
        });

        ImageView backButton = findViewById(android.R.id.home);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Arabic is laid out right to left, so the back arrow points forward.
        if (Manager.getSelectedLanguage(this).equals("ar")) {
            // The themed getDrawable overload needs Lollipop or newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1, getTheme()));
            else
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // The account entry is hidden because this screen is the account screen.
        menu.findItem(R.id.action_account).setVisible(false);
        // Kept for the settings icon's click handler.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_dashboard) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else if (id == R.id.action_order) {
            startActivity(new Intent(this, OrdersActivity.class));
        } else if (id == R.id.action_help) {
            startActivity(new Intent(this, FAQHelpActivity.class));
        } else if (id == R.id.action_contact_us) {
            startActivity(new Intent(this, ContactUsActivity.class));
        } else if (id == R.id.action_settings) {
            WindowsUtils.alertForLanguageChange(this);
        } else if (id == R.id.action_logout) {
            // Logout clears the stored data before LoginActivity starts, so the login screen finds
            // no saved session.
            Manager.getInstance().getPreferenceData().clearData();
            Intent in = new Intent(this, LoginActivity.class);
            // The "logout" extra tells LoginActivity that the user logged out.
            in.putExtra("logout", "YES");
            // CLEAR_TASK with NEW_TASK removes every screen of the old task, so Back cannot return
            // to signed-in screens.
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
            finish();
        }
        // The super call gets every item, including those handled above, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
