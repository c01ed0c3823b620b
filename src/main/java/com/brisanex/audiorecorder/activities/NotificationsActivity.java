/*
 * Lets the user choose email and push delivery for two notification groups, offers and product,
 * with four switches. onCreate attaches a change listener to each switch, checks the switches from
 * UserInfoHandler's stored channel lists, then sets mSwitchesReady and applies dark-mode colours.
 * After that, every toggle sends the state of all four switches to the Firebase callable
 * "updateUserSettings". On success the stored channel lists are replaced and analytics logged; on
 * failure a failure event is logged and a toast is shown.
 */
package com.brisanex.audiorecorder.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationsActivity extends AppCompatActivity {

    private SwitchCompat mProductPushSwitch;
    private SwitchCompat mProductEmailSwitch;

    private SwitchCompat mOffersPushSwitch;
    private SwitchCompat mOffersEmailSwitch;

    /**
     * Gate read by changeNotificationSettings; it turns true right after initSwitches, in
     * onCreate.
     */
    private boolean mSwitchesReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The up arrow is handled in onOptionsItemSelected as a back press.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Listeners are attached before initSwitches. Switches it turns on send no request until
        // initSwitches has finished.
        mProductPushSwitch = findViewById(R.id.product_push_switch);
        // All four switches call the same method, which ignores which switch changed and reads
        // every switch again.
        mProductPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeNotificationSettings();
            }
        });

        mProductEmailSwitch = findViewById(R.id.product_email_switch);
        mProductEmailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeNotificationSettings();
            }
        });

        mOffersPushSwitch = findViewById(R.id.offers_push_switch);
        mOffersPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeNotificationSettings();
            }
        });

        mOffersEmailSwitch = findViewById(R.id.offers_email_switch);
        mOffersEmailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeNotificationSettings();
            }
        });

        initSwitches();
        // Setting this only after initSwitches makes its setChecked calls return early instead of
        // each sending an update.
        mSwitchesReady = true;

        if(DataHandler.IS_DARK_MODE){
            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            flags ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;                  // use XOR here for remove LIGHT_STATUS_BAR from flags
            getWindow().getDecorView().setSystemUiVisibility(flags);

            RelativeLayout containerLayout = findViewById(R.id.layout);
            AppBarLayout appBar = findViewById(R.id.appbar);

            TextView pageTitle = findViewById(R.id.page_title);
            pageTitle.setTextColor(Color.parseColor("#ffffff"));

            // SRC_ATOP tints the arrow that setDisplayHomeAsUpEnabled put in the toolbar.
            toolbar.getNavigationIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

            TextView productTitle = findViewById(R.id.product_title);
            productTitle.setTextColor(Color.parseColor("#477EED"));

            TextView productDesc = findViewById(R.id.product_desc);
            productDesc.setTextColor(Color.parseColor("#7f838b"));

            TextView productPushText = findViewById(R.id.product_push);
            productPushText.setTextColor(Color.parseColor("#ffffff"));

            TextView productEmailText = findViewById(R.id.product_email);
            productEmailText.setTextColor(Color.parseColor("#ffffff"));

            TextView specialOffersTitle = findViewById(R.id.offers_title);
            specialOffersTitle.setTextColor(Color.parseColor("#477EED"));

            TextView specialOffersDesc = findViewById(R.id.offers_desc);
            specialOffersDesc.setTextColor(Color.parseColor("#7f838b"));

            TextView specialOffersPushText = findViewById(R.id.offers_push);
            specialOffersPushText.setTextColor(Color.parseColor("#ffffff"));

            TextView specialOffersEmailText = findViewById(R.id.offers_email);
            specialOffersEmailText.setTextColor(Color.parseColor("#ffffff"));

            // Only the status bar, container and app bar change per variant; an unknown variant
            // keeps just the text colours and the flag change above.
            if(DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                getWindow().setStatusBarColor(Color.parseColor("#16191e"));

                containerLayout.setBackgroundColor(Color.parseColor("#16191e"));
                appBar.setBackgroundColor(Color.parseColor("#16191e"));
            }
            else if(DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {

                getWindow().setStatusBarColor(Color.parseColor("#0a0018"));

                containerLayout.setBackgroundColor(Color.parseColor("#0a0018"));
                appBar.setBackgroundColor(Color.parseColor("#0a0018"));

            }
            else if(DataHandler.DARK_MODE_VARIANT.equals("black")) {
                getWindow().setStatusBarColor(Color.parseColor("#000000"));

                containerLayout.setBackgroundColor(Color.parseColor("#000000"));
                appBar.setBackgroundColor(Color.parseColor("#000000"));
            }

        }
    }

    /**
     * Only turns switches on; a channel not in the stored list leaves that switch as the layout
     * defines it.
     */
    private void initSwitches() {
        if(UserInfoHandler.getInstance().getNotificationOffersChannels().contains("email")){
            mOffersEmailSwitch.setChecked(true);
        }
        if(UserInfoHandler.getInstance().getNotificationOffersChannels().contains("push")){
            mOffersPushSwitch.setChecked(true);
        }
        if(UserInfoHandler.getInstance().getNotificationProductChannels().contains("email")){
            mProductEmailSwitch.setChecked(true);
        }
        if(UserInfoHandler.getInstance().getNotificationProductChannels().contains("push")){
            mProductPushSwitch.setChecked(true);
        }
    }

    private void changeNotificationSettings(){
        if (!mSwitchesReady) {
            return;
        }
        // Each list is built in a fixed order, email before push. Example: with only offers-push
        // and product-email on, offers is ["push"] and product is ["email"].
        final ArrayList<String> offersArray = new ArrayList<>();
        if(mOffersEmailSwitch.isChecked()){
            offersArray.add("email");
        }
        if(mOffersPushSwitch.isChecked()){
            offersArray.add("push");
        }

        final ArrayList<String> productArray = new ArrayList<>();
        if(mProductEmailSwitch.isChecked()){
            productArray.add("email");
        }
        if(mProductPushSwitch.isChecked()){
            productArray.add("push");
        }

        // Resulting payload: {userSettings: {marketing: {offers: [...], product: [...]}},
        // clientType: "android"}.
        Map<String , Object> offers = new HashMap<>();
        offers.put("offers", offersArray);
        offers.put("product", productArray);

        Map<String , Object> marketing = new HashMap<>();
        marketing.put("marketing", offers);

        Map<String, Object> userSettings = new HashMap<>();
        userSettings.put("userSettings", marketing);
        userSettings.put("clientType", "android");

        // Each toggle starts its own asynchronous call.
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions
                .getHttpsCallable("updateUserSettings")
                .call(userSettings)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                //success
                                UserInfoHandler.getInstance().setNotificationOffersChannels(offersArray);
                                UserInfoHandler.getInstance().setNotificationProductChannels(productArray);
                                AnalyticsHandler.getInstance().logUserSettingsUpdated();
                            } else {
                                AnalyticsHandler.getInstance().logUserSettingsUpdateFailed();
                                Toast.makeText(NotificationsActivity.this, R.string.generic_notification_settings_were_not_updated, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // An exception thrown while handling the result is reported the same
                            // way as a failed call.
                            AnalyticsHandler.getInstance().logUserSettingsUpdateFailed();
                            Toast.makeText(NotificationsActivity.this, R.string.generic_notification_settings_were_not_updated, Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar's home item is handled; it acts as the back button.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        // Returning false leaves other menu items to default handling.
        return false;
    }
}
