/*
 * Hosts the subscription tiers as tabbed fragment pages and overlays purchase-verification
 * progress on them. The "shouldShowFree" intent extra decides whether a free page comes before
 * premium and pro, which shifts every position in getItem, instantiateItem and getPageTitle. The
 * adapter keeps references to the premium and pro fragments as they are instantiated. When
 * EventBus delivers Event_SubscriptionOptionsFetched, the activity asks those pages to refresh
 * their prices, and Event_VerifySubscription drives the overlay. Events arrive only between
 * onStart and onStop.
 */
package com.brisanex.audiorecorder.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_SubscriptionOptionsFetched;
import com.brisanex.audiorecorder.events.Event_VerifySubscription;
import com.brisanex.audiorecorder.fragments.Subscription_Offer_Fragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SubscriptionOfferActivity extends AppCompatActivity
{
    /**
     * Set in instantiateItem, not getItem, and null until the pager creates that page, which is
     * why refreshPrices checks it.
     */
    private Subscription_Offer_Fragment mPremiumPage;

    private ViewPager mViewPager;

    private Subscription_Offer_Fragment mProPage;
    /**
     * Read once in onCreate before the adapter is built; the page count and position mapping
     * depend on it, so it must not change while the adapter is in use.
     */
    private boolean mShouldShowFree = false;

    private RelativeLayout mSubscriptionVerificationLayout;
    private TextView mTitle;
    private TextView mDescription;
    private ProgressBar mLoadingProgressBar;
    private Button mOkButton;
    private Button mBackButton;
    private TextView mErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_offer);

        mShouldShowFree = getIntent().getBooleanExtra("shouldShowFree", false);

        // Create the adapter that will return a fragment for each subscription page.
        SubscriptionPagerAdapter mSubscriptionPagerAdapter = new SubscriptionPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.viewpager);
        // The adapter was built with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible
        // page is resumed and off-screen pages stop at the started state.
        mViewPager.setAdapter(mSubscriptionPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs take their labels from getPageTitle and follow the pager's selection.
        tabLayout.setupWithViewPager(mViewPager);

        ImageView closeView = findViewById(R.id.close);
        closeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        mSubscriptionVerificationLayout = findViewById(R.id.subscription_verification_layout);
        mTitle = findViewById(R.id.title);
        mDescription = findViewById(R.id.description);
        mLoadingProgressBar = findViewById(R.id.loading_progressbar);
        mOkButton = findViewById(R.id.ok_button);
        mBackButton = findViewById(R.id.back_button);
        mErrorMessage = findViewById(R.id.error_message);

        // The toolbar container, typed as RelativeLayout, is only recolored in dark mode.
        RelativeLayout layout = findViewById(R.id.toolbar);

        // A DARK_MODE_VARIANT that matches no case leaves backgrounds unchanged, while the text,
        // tint and tab colors below are still set. Any exception is sent to Crashlytics and ends
        // the styling early.
        if (DataHandler.IS_DARK_MODE)
        {
            try
            {
                int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

                // We want to change tint color to white again.
                uiOptions ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // XOR flips the bit, so it is cleared only when the theme had set it.
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);

                CoordinatorLayout mainLayout = findViewById(R.id.layout);

                switch (DataHandler.DARK_MODE_VARIANT)
                {
                    case "darkGray":
                    {
                        getWindow().setStatusBarColor(Color.parseColor("#16191e"));
                        mainLayout.setBackgroundColor(Color.parseColor("#16191e"));
                        layout.setBackgroundColor(Color.parseColor("#16191e"));
                        tabLayout.setBackgroundColor(Color.parseColor("#16191e"));
                        mSubscriptionVerificationLayout.setBackgroundColor(Color.parseColor("#16191e"));
                        break;
                    }

                    case "darkIndigo":
                    {
                        getWindow().setStatusBarColor(Color.parseColor("#0a0018"));
                        mainLayout.setBackgroundColor(Color.parseColor("#0a0018"));
                        layout.setBackgroundColor(Color.parseColor("#0a0018"));
                        tabLayout.setBackgroundColor(Color.parseColor("#0a0018"));
                        mSubscriptionVerificationLayout.setBackgroundColor(Color.parseColor("#0a0018"));
                        break;
                    }

                    case "black":
                    {
                        getWindow().setStatusBarColor(Color.parseColor("#000000"));
                        mainLayout.setBackgroundColor(Color.parseColor("#000000"));
                        layout.setBackgroundColor(Color.parseColor("#000000"));
                        tabLayout.setBackgroundColor(Color.parseColor("#000000"));
                        mSubscriptionVerificationLayout.setBackgroundColor(Color.parseColor("#000000"));
                        break;
                    }
                }

                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mDescription.setTextColor(Color.parseColor("#ffffff"));
                mOkButton.setTextColor(Color.parseColor("#ffffff"));
                mErrorMessage.setTextColor(Color.parseColor("#ffffff"));
                closeView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                // The first argument is the unselected tab text color and the second the selected
                // one.
                tabLayout.setTabTextColors(Color.parseColor("#77ffffff"), Color.parseColor("#ffffff"));
                tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ccffffff"));
            }
            catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    @Override
    public void onStart()
    {
        // Paired with unregister in onStop, so EventBus holds this activity only while it is
        // started and never registers it twice.
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private class SubscriptionPagerAdapter extends FragmentStatePagerAdapter
    {
        private SubscriptionPagerAdapter(FragmentManager fm, int behavior)
        {
            super(fm, behavior);
        }
        /**
         * Maps a position to a tier name for Subscription_Offer_Fragment.newInstance. With the
         * free page, 0 is "free", 1 "premium" and 2 "pro"; without it, 0 is "premium" and 1 "pro".
         * getCount limits which positions are requested.
         */
        @NonNull
        @Override
        public Fragment getItem(int position)
        {
            if (mShouldShowFree)
            {
                switch (position)
                {
                    case 0:
                        return Subscription_Offer_Fragment.newInstance("free");
                    case 1:
                        return Subscription_Offer_Fragment.newInstance("premium");
                    case 2:
                        return Subscription_Offer_Fragment.newInstance("pro");
                    default:
                        return null;
                }
            }
            else
            {
                switch (position)
                {
                    case 0:
                        return Subscription_Offer_Fragment.newInstance("premium");
                    case 1:
                        return Subscription_Offer_Fragment.newInstance("pro");
                    default:
                        return null;
                }
            }
        }

        /**
         * super.instantiateItem may return a fragment restored from saved state without calling
         * getItem, so the tier references are captured here and stay valid after recreation. The
         * free page at position 0 is not tracked, so refreshPrices never reaches it.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

            if (mShouldShowFree)
            {
                switch (position)
                {
                    case 1:
                        mPremiumPage = (Subscription_Offer_Fragment) createdFragment;
                        break;
                    case 2:
                        mProPage = (Subscription_Offer_Fragment) createdFragment;
                        break;
                }
            }
            else
            {
                switch (position)
                {
                    case 0:
                        mPremiumPage = (Subscription_Offer_Fragment) createdFragment;
                        break;
                    case 1:
                        mProPage = (Subscription_Offer_Fragment) createdFragment;
                        break;
                }
            }

            return createdFragment;
        }

        @Override
        public int getCount()
        {
            // Three pages with the free tier shown, two without.
            return mShouldShowFree ? 3 : 2;
        }

        /**
         * Tab labels follow the same position mapping as getItem, with the free page labelled
         * "Standard"; any other position gets null.
         */
        @Override
        public CharSequence getPageTitle(int position)
        {
            if (mShouldShowFree)
            {
                if (position == 0)
                {
                    return "Standard";
                }
                else if (position == 1)
                {
                    return "Premium";
                }
                else if (position == 2)
                {
                    return "Pro";
                }
            }
            else
            {
                if (position == 0)
                {
                    return "Premium";
                }
                else if (position == 1)
                {
                    return "Pro";
                }
            }
            return null;
        }

        /**
         * Refreshes only the tier pages that already exist; a page created after this call is not
         * refreshed by it.
         */
        public void refreshPrices()
        {
            if (mPremiumPage != null)
            {
                mPremiumPage.refreshPrices();
            }

            if (mProPage != null)
            {
                mProPage.refreshPrices();
            }
        }
    }

    /**
     * Runs on the posting thread and touches views, so events must be posted on the main thread.
     * State 2 shows the overlay; state 3 shows the success text with an OK button; state 4 shows
     * event.title, the formatted event.message and a back button. Other states are ignored, and
     * views hidden by one state are not restored by another.
     */
    @Subscribe
    public void onSubscriptionVerificationStateChange(Event_VerifySubscription event)
    {
        switch (event.state)
        {
            case 2:
            {
                mSubscriptionVerificationLayout.setVisibility(View.VISIBLE);
                break;
            }

            case 3:
            {
                mSubscriptionVerificationLayout.setVisibility(View.VISIBLE);
                mTitle.setText(R.string.subscription_successful_purchase);
                mDescription.setText(R.string.subscription_successful_purchase_description);
                mLoadingProgressBar.setVisibility(View.GONE);
                mOkButton.setVisibility(View.VISIBLE);
                mOkButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        finish();
                    }
                });
                break;
            }

            case 4:
            {
                mSubscriptionVerificationLayout.setVisibility(View.VISIBLE);
                mTitle.setText(event.title);
                mDescription.setVisibility(View.GONE);
                mLoadingProgressBar.setVisibility(View.GONE);
                mErrorMessage.setVisibility(View.VISIBLE);
                mErrorMessage.setText(getString(R.string.subscription_error, event.message));
                mBackButton.setVisibility(View.VISIBLE);
                mBackButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        finish();
                    }
                });
                break;
            }
        }
    }

    /**
     * Refreshes only the premium and pro pages already instantiated. The cast holds because
     * onCreate always sets a SubscriptionPagerAdapter.
     */
    @Subscribe
    public void onSubscriptionOptionsFetched(Event_SubscriptionOptionsFetched event)
    {
        if (mViewPager.getAdapter() != null)
        {
            ((SubscriptionPagerAdapter) mViewPager.getAdapter()).refreshPrices();
        }
    }

    /**
     * Finishes the activity; public so callers holding a reference to this activity can close it.
     */
    public void closePage()
    {
        finish();
    }
}
