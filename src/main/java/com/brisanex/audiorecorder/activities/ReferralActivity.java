/*
 * Shows the referral page and hands out the user's referral link, either through the system share
 * sheet or by copying it to the clipboard. Each button stores the choice in mSelectedShareOption,
 * shows a progress dialog and asks DynamicLinksHandler for a link. The result arrives later as an
 * Event_ShareLinkAvailable on EventBus. onShareLinkAvailable closes the dialog and, according to
 * the stored choice, shares or copies the short link, logging analytics in both cases. The
 * subscriber is registered only between onStart and onStop, so only events posted while the page
 * is started reach it.
 */
package com.brisanex.audiorecorder.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.DynamicLinksHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.events.Event_ShareLinkAvailable;
import com.brisanex.audiorecorder.fragments.dialogs.ReferralHowItWorksDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.ShareInProgressDialogFragment;
import com.google.android.material.appbar.AppBarLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReferralActivity extends AppCompatActivity {

    /**
     * Kept so the event handler can dismiss it; null when no link request is pending.
     */
    private ShareInProgressDialogFragment mShareInProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.referral_page_title, UserInfoHandler.BONUS_SYNC_MINUTES));

        TextView description = findViewById(R.id.description);
        // With subscriptions enabled, the description comes from an HTML string resource and
        // tapping it opens a subscription screen; otherwise it is a fixed sentence with no click
        // action.
        if (UserInfoHandler.getInstance().isSubscriptionEnabled) {
            description.setText(Html.fromHtml(getString(R.string.referral_page_description, UserInfoHandler.BONUS_SYNC_MINUTES)));
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    if (UserInfoHandler.getInstance().shouldShowSubscriptionOfferActivity()) {
                        intent = new Intent(ReferralActivity.this, SubscriptionOfferActivity.class);
                    } else {
                        intent = new Intent(ReferralActivity.this, SubscriptionActivity.class);
                    }
                    startActivity(intent);
                }
            });
        } else {
            description.setText(Html.fromHtml("For every friend who joins Echonote, we'll give both of you " + UserInfoHandler.BONUS_SYNC_MINUTES + " extra minutes."));
        }

        TextView howItWorks = findViewById(R.id.how_it_works);
        howItWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReferralHowItWorksDialogFragment referralHowItWorksDialogFragment = ReferralHowItWorksDialogFragment.newInstance();
                referralHowItWorksDialogFragment.show(getSupportFragmentManager(), "dialog");
            }
        });

        RelativeLayout shareLayout = findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 selects the share sheet; the event handler treats any other value as copy.
                mSelectedShareOption = 0;
                startGeneratingDynamicLink();
            }
        });

        RelativeLayout copyLayout = findViewById(R.id.copy_layout);
        copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedShareOption = 1;
                startGeneratingDynamicLink();
            }
        });

        if (DataHandler.IS_DARK_MODE) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            // Flips the light-status-bar flag so the status icons suit the dark background.
            uiOptions ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);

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

            TextView pageTitle = findViewById(R.id.page_title);
            pageTitle.setTextColor(Color.parseColor("#ffffff"));

            toolbar.getNavigationIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

            title.setTextColor(Color.parseColor("#ffffff"));

            description.setTextColor(Color.parseColor("#7f838b"));

            TextView shareTitle = findViewById(R.id.share_title);
            shareTitle.setTextColor(Color.parseColor("#ffffff"));

            TextView copyTitle = findViewById(R.id.copy_title);
            copyTitle.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Each tap shows a new dialog and starts a new link request for
     * UserInfoHandler.OWN_REFERRAL_LINK; the result comes back asynchronously through
     * onShareLinkAvailable.
     */
    private void startGeneratingDynamicLink() {
        mShareInProgressDialog = ShareInProgressDialogFragment.newInstance(0, 4);
        mShareInProgressDialog.show(getFragmentManager(), "dialog");

        DynamicLinksHandler.getInstance().generateDynamicLink(4, "", "I'm giving you " + UserInfoHandler.BONUS_SYNC_MINUTES + " extra sync" +
                " minutes for Echonote", "Echonote", "", UserInfoHandler.OWN_REFERRAL_LINK, "referral_code", 87, true);
    }

    /**
     * Set by the tapped button before the request starts and read when the link event arrives; it
     * starts at 0, the share option.
     */
    private int mSelectedShareOption;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back; returning false leaves every other item unhandled
        // here.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return false;
            }
        }
    }


    /**
     * Handles every Event_ShareLinkAvailable posted while this activity is registered, because
     * nothing checks which screen requested the link.
     */
    @Subscribe
    public void onShareLinkAvailable(Event_ShareLinkAvailable event) {
        // Dismisses the dialog only while a request from this page is open, and clears the
        // reference so a second event does not dismiss it again.
        if (mShareInProgressDialog != null) {
            mShareInProgressDialog.dismiss();
            mShareInProgressDialog = null;
        }

        // Share sends a fixed message that ends with the short link through the chooser; copy puts
        // only the short link on the clipboard and confirms with a toast.
        if (mSelectedShareOption == 0) {
            AnalyticsHandler.getInstance().logURefSharedExternal(UserInfoHandler.OWN_REFERRAL_ID, "", event.getShareEventId());
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try this out!");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Echonote helps you capture, save and share experiences using sound on your mobile device. With this referral code we can both earn " + UserInfoHandler.BONUS_SYNC_MINUTES + " cloud minutes. To accept, click on the link below to sign up. Enjoy! Details: " + event.getShortLink());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.generic_share_it_via)));
        } else {
            AnalyticsHandler.getInstance().logURefSharedCopy(UserInfoHandler.OWN_REFERRAL_ID, event.getShareEventId());
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("referral code", event.getShortLink());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this, R.string.generic_referral_code_copied, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop so that EventBus stops holding the activity once it is
        // stopped; events posted while it is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
