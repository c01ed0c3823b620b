package com.brisanex.audiorecorder.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.SyncHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.events.Event_SyncUpdated;
import com.brisanex.audiorecorder.events.Event_UserLimitsUpdated;
import com.brisanex.audiorecorder.models.User_Model;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The signed-in user's account: who, which tier, and how much of the synced minutes and
 * collections limits is used. Signing out only sets RESULT_OK and closes; the caller that started
 * this screen for a result does the sign-out.
 */
public class AccountActivity extends AppCompatActivity {

    private TextView mAccountName;
    private TextView mAccountEmail;
    private ImageView mAccountAvatar;
    private LinearLayout mTierLayout;
    private TextView mAccountTier;
    private TextView mSyncUsage;
    private ProgressBar mSyncProgress;
    private TextView mCollectionsUsage;
    private ProgressBar mCollectionsProgress;
    private RelativeLayout mUpgradeLayout;
    private Button mSignOutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mAccountName = findViewById(R.id.account_name);
        mAccountEmail = findViewById(R.id.account_email);
        mAccountAvatar = findViewById(R.id.account_avatar);
        mTierLayout = findViewById(R.id.tier_layout);
        mAccountTier = findViewById(R.id.account_tier);
        mSyncUsage = findViewById(R.id.sync_usage);
        mSyncProgress = findViewById(R.id.sync_progress);
        mCollectionsUsage = findViewById(R.id.collections_usage);
        mCollectionsProgress = findViewById(R.id.collections_progress);
        mUpgradeLayout = findViewById(R.id.upgrade_layout);
        mSignOutButton = findViewById(R.id.sign_out_button);

        mUpgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (UserInfoHandler.getInstance().shouldShowSubscriptionOfferActivity()) {
                    intent = new Intent(AccountActivity.this, SubscriptionOfferActivity.class);
                } else {
                    intent = new Intent(AccountActivity.this, SubscriptionActivity.class);
                }
                startActivity(intent);
            }
        });

        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller (Main_More_Fragment, request 100) signs out on RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });

        User_Model userModel = DataHandler.getInstance().getUserModel();
        if (userModel.isAuthenticated) {
            mAccountName.setText(userModel.displayName);
            mAccountEmail.setText(userModel.accountEmail);

            // Picasso throws on an empty photo url; the layout's account icon then stays.
            try {
                Picasso.with(this)
                        .load(userModel.photoUrl)
                        .transform(new CropCircleTransformation())
                        .error(R.drawable.ic_account_circle_purple_24dp)
                        .into(mAccountAvatar);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            mAccountName.setText(getString(R.string.tab_settings_not_logged_in));
            mAccountEmail.setVisibility(View.GONE);
            mSignOutButton.setVisibility(View.GONE);
        }

        if (DataHandler.IS_DARK_MODE) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);

            RelativeLayout layout = findViewById(R.id.layout);
            AppBarLayout appBarLayout = findViewById(R.id.appbar);

            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                getWindow().setStatusBarColor(Color.parseColor("#16191e"));
                layout.setBackgroundColor(Color.parseColor("#16191e"));
                appBarLayout.setBackgroundColor(Color.parseColor("#16191e"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                getWindow().setStatusBarColor(Color.parseColor("#0a0018"));
                layout.setBackgroundColor(Color.parseColor("#0a0018"));
                appBarLayout.setBackgroundColor(Color.parseColor("#0a0018"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                getWindow().setStatusBarColor(Color.parseColor("#000000"));
                layout.setBackgroundColor(Color.parseColor("#000000"));
                appBarLayout.setBackgroundColor(Color.parseColor("#000000"));
            }

            ((TextView) findViewById(R.id.page_title)).setTextColor(Color.parseColor("#ffffff"));
            toolbar.getNavigationIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

            mAccountName.setTextColor(Color.parseColor("#ffffff"));
            mAccountEmail.setTextColor(Color.parseColor("#7f838b"));
            ((TextView) findViewById(R.id.tier_title)).setTextColor(Color.parseColor("#7f838b"));
            mAccountTier.setTextColor(Color.parseColor("#ffffff"));
            ((TextView) findViewById(R.id.usage_title)).setTextColor(Color.parseColor("#477EED"));
            ((TextView) findViewById(R.id.sync_title)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView) findViewById(R.id.collections_title)).setTextColor(Color.parseColor("#ffffff"));
            mCollectionsUsage.setTextColor(Color.parseColor("#7f838b"));
            ((TextView) findViewById(R.id.upgrade_title)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView) findViewById(R.id.upgrade_description)).setTextColor(Color.parseColor("#7f838b"));
            findViewById(R.id.account_divider).setBackgroundColor(Color.parseColor("#333333"));
            findViewById(R.id.usage_divider).setBackgroundColor(Color.parseColor("#333333"));
        }
    }

    /**
     * Refreshed on every resume, so a sync or a subscription change made while this screen was
     * covered is shown on return. The sync usage colour is painted here, after the dark-mode ones.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateLimits();
    }

    /**
     * Tier, synced minutes against the limit and collections against the limit. The synced time
     * and its limit are in seconds. Colour tiers as in the More tab: under 75% neutral, 75% up to
     * 100% amber, 100% or more red.
     */
    private void updateLimits() {
        if (UserInfoHandler.getInstance().isSubscriptionEnabled) {
            String tierName = UserInfoHandler.getInstance().activeSubscriptionTierName;
            if (TextUtils.isEmpty(tierName)) {
                tierName = getString(R.string.subscription_tier_standard);
            }
            mAccountTier.setText(tierName);
            mTierLayout.setVisibility(View.VISIBLE);

            mUpgradeLayout.setVisibility(UserInfoHandler.getInstance().isUserSubscribed() ? View.GONE : View.VISIBLE);
        } else {
            mTierLayout.setVisibility(View.GONE);
            mUpgradeLayout.setVisibility(View.GONE);
        }

        int syncedSeconds = SyncHandler.getInstance().getTotalSyncedRecordingsTime();
        int maxSyncedSeconds = UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT;
        mSyncUsage.setText(getString(R.string.account_sync_usage, syncedSeconds / 60, maxSyncedSeconds / 60));

        double usedSyncLimit = maxSyncedSeconds > 0 ? (syncedSeconds * 100.0) / maxSyncedSeconds : 100.0;
        mSyncProgress.setMax(100);
        mSyncProgress.setProgress((int) Math.min(100.0, usedSyncLimit));

        int syncColor;
        if (usedSyncLimit < 75) {
            syncColor = DataHandler.IS_DARK_MODE ? Color.parseColor("#7f838b") : Color.parseColor("#595960");
            mSyncProgress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        } else if (usedSyncLimit < 100) {
            syncColor = Color.parseColor("#e79507");
            mSyncProgress.setProgressTintList(ColorStateList.valueOf(syncColor));
        } else {
            syncColor = Color.parseColor("#e72106");
            mSyncProgress.setProgressTintList(ColorStateList.valueOf(syncColor));
        }
        mSyncUsage.setTextColor(syncColor);

        int collectionsCount = DataHandler.getInstance().getAlbumModels().size();
        int maxCollections = UserInfoHandler.MAX_COLLECTION_LIMIT;
        mCollectionsUsage.setText(getString(R.string.account_collections_usage, collectionsCount, maxCollections));
        mCollectionsProgress.setMax(Math.max(1, maxCollections));
        mCollectionsProgress.setProgress(Math.min(collectionsCount, maxCollections));
    }

    /**
     * Limits arrive from the fetchUserInfo callback; the view work goes to the UI thread.
     */
    @Subscribe
    public void onUserLimitsUpdated(Event_UserLimitsUpdated event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLimits();
            }
        });
    }

    /**
     * SyncHandler posts this from background threads as the synced total changes.
     */
    @Subscribe
    public void onSyncUpdated(Event_SyncUpdated event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLimits();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }
}
