/*
 * Shows a swipeable two-page subscription offer, one page per tier built from the layouts array,
 * plus a verification overlay that follows purchase progress. onCreate wires the views and the
 * pager and applies dark-mode colors. instantiateItem fills each page with limits from
 * PreferenceHandler and prices from GooglePlayBillingHandler, and the page buttons start purchases
 * or restores through that handler. The result comes back later as Event_VerifySubscription on
 * EventBus, which this activity receives only between onStart and onStop; the handler then shows
 * progress, success or an error, and the success and error buttons close the activity.
 */
package com.brisanex.audiorecorder.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.SkuDetails;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.GooglePlayBillingHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.events.Event_VerifySubscription;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SubscriptionActivity extends AppCompatActivity
{
    /**
     * Overlay shown over the pager while a purchase is verified; this field and the six below it
     * are changed only by onSubscriptionVerificationStateChange after onCreate.
     */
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
        setContentView(R.layout.activity_subscription);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must be assigned before the adapter is attached, because getCount and instantiateItem
        // read it. Index 0 is the premium layout and index 1 the pro layout, which matches the
        // position checks in instantiateItem.
        layouts = new int[]{
                R.layout.subscription_premium,
                R.layout.subscription_pro};

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new MyViewPagerAdapter());

        mSubscriptionVerificationLayout = findViewById(R.id.subscription_verification_layout);
        mTitle = findViewById(R.id.title);
        mDescription = findViewById(R.id.description);
        mLoadingProgressBar = findViewById(R.id.loading_progressbar);
        mOkButton = findViewById(R.id.ok_button);
        mBackButton = findViewById(R.id.back_button);
        mErrorMessage = findViewById(R.id.error_message);

        // Dark-mode styling runs once, at creation. A DARK_MODE_VARIANT that matches no case
        // leaves the layout's own backgrounds, but the text colors below are still set. Any
        // exception is sent to Crashlytics and ends the styling early without failing the
        // activity.
        if (DataHandler.IS_DARK_MODE)
        {
            try
            {
                int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

                // We want to change tint color to white again.
                uiOptions ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // The flag was flipped with XOR rather than masked off, so it is cleared only if
                // the current theme had set it; if it was clear, this sets it.
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);

                RelativeLayout layout = findViewById(R.id.layout);

                // Each variant gives the status bar, the root layout, the toolbar and the
                // verification overlay the same color.
                switch (DataHandler.DARK_MODE_VARIANT)
                {
                    case "darkGray":
                        getWindow().setStatusBarColor(Color.parseColor("#16191e"));
                        layout.setBackgroundColor(Color.parseColor("#16191e"));
                        toolbar.setBackgroundColor(Color.parseColor("#16191e"));
                        mSubscriptionVerificationLayout.setBackgroundColor(Color.parseColor("#16191e"));
                        break;

                    case "darkIndigo":
                        getWindow().setStatusBarColor(Color.parseColor("#0a0018"));
                        layout.setBackgroundColor(Color.parseColor("#0a0018"));
                        toolbar.setBackgroundColor(Color.parseColor("#0a0018"));
                        mSubscriptionVerificationLayout.setBackgroundColor(Color.parseColor("#0a0018"));
                        break;

                    case "black":
                        getWindow().setStatusBarColor(Color.parseColor("#000000"));
                        layout.setBackgroundColor(Color.parseColor("#000000"));
                        toolbar.setBackgroundColor(Color.parseColor("#000000"));
                        mSubscriptionVerificationLayout.setBackgroundColor(Color.parseColor("#000000"));
                        break;
                }

                TextView title = findViewById(R.id.page_title);
                title.setTextColor(Color.parseColor("#ffffff"));

                // Replaces the up indicator enabled in onCreate with the white-arrow drawable so
                // it shows on the dark toolbar.
                if (getSupportActionBar() != null)
                {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                }

                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mDescription.setTextColor(Color.parseColor("#ffffff"));
                mOkButton.setTextColor(Color.parseColor("#ffffff"));
                mErrorMessage.setTextColor(Color.parseColor("#ffffff"));
            }
            catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Paired with unregister in onStop, so events arriving while the activity is stopped are not
     * delivered here. The pairing also keeps the subscriber from being registered twice, which
     * EventBus rejects.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Handles only the toolbar up arrow, sending it through onBackPressed so it acts like system
     * back; any other item returns false and falls through to default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the posting thread, EventBus's default mode, and touches views, so events must be
     * posted on the main thread. State 2 only reveals the overlay with its layout-defined loading
     * content. State 3 switches to the success text with an OK button. State 4 shows event.title,
     * event.message formatted into subscription_error, and a back button. Other states are
     * ignored. No state restores views that another state hid, so the order in which states arrive
     * matters.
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
     * Page layout ids, assigned in onCreate and read by the adapter; the adapter must not be used
     * before onCreate sets them.
     */
    private int[] layouts;

    /**
     * View pager adapter
     */
    private class MyViewPagerAdapter extends PagerAdapter
    {
        /**
         * Fetched again on every instantiateItem call, so the field only holds the most recent
         * inflater.
         */
        private LayoutInflater layoutInflater;

        /**
         * Inflates the layout for this position without attaching it, adds it to the container,
         * and returns the view as its own key object. isViewFromObject compares that key by
         * identity and destroyItem removes the view. Binding runs in a try block: if any lookup or
         * call throws, the rest of the binding is skipped, the error is logged and recorded, and
         * the partly bound page is still returned.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);

            try
            {
                TextView description = view.findViewById(R.id.description);
                TextView description2 = view.findViewById(R.id.description2);
                // Groups digits with the default locale's separator and shows no decimals; for
                // example, 12000 becomes "12,000" with English separators.
                DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
                RelativeLayout restoreLayout = view.findViewById(R.id.restore_layout);

                // Bound before the tier branch, so both pages trigger the same restoreSubscription
                // call.
                restoreLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        GooglePlayBillingHandler.getInstance().restoreSubscription();
                    }
                });

                if (position == 0) // Premium restrictions
                {
                    // Both strings come from the time-limit preference: the first formats the
                    // limit as it is and the second divides it by 60. For example, a limit of 600
                    // gives "600" and "10".
                    String maxSyncFiles = decimalFormat.format(PreferenceHandler.getInstance().getPremiumMaxSyncedRecordingsTimeLimit(SubscriptionActivity.this));
                    String maxSyncHours = decimalFormat.format(PreferenceHandler.getInstance().getPremiumMaxSyncedRecordingsTimeLimit(SubscriptionActivity.this) / 60);
                    description.setText(getString(R.string.subscription_page_dynamic_offer_1, maxSyncFiles, maxSyncHours));
                    description2.setText(getString(R.string.subscription_page_dynamic_offer_2, PreferenceHandler.getInstance().getPremiumMaxAlbumLimit(SubscriptionActivity.this)));

                    // Configure button prices, etc.
                    for (final SkuDetails skuDetails : GooglePlayBillingHandler.getInstance().getPremiumSkuDetails())
                    {
                        // Entries are matched by their ISO 8601 period, P1M for monthly and P1Y
                        // for yearly, and any other period is skipped. If the list is empty, both
                        // buttons keep their layout text and get no click listener. If several
                        // entries share a period, the last one sets the text and listener.
                        if (skuDetails.getSubscriptionPeriod().equals("P1M"))
                        {
                            Button monthButton = view.findViewById(R.id.subscription_monthly);
                            monthButton.setText(getString(R.string.subscription_page_billed_monthly, skuDetails.getPrice()));
                            // The listener captures this iteration's final skuDetails, so each
                            // button buys its own SKU.
                            monthButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    GooglePlayBillingHandler.getInstance().purchaseSubscription(SubscriptionActivity.this, skuDetails.getSku());
                                }
                            });
                        }
                        else if (skuDetails.getSubscriptionPeriod().equals("P1Y"))
                        {
                            TextView annualPrice = view.findViewById(R.id.annual_price);
                            annualPrice.setText(getString(R.string.subscription_page_billed_annually, skuDetails.getPrice()));
                            CardView annualButton = view.findViewById(R.id.subscription_annual);
                            annualButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    GooglePlayBillingHandler.getInstance().purchaseSubscription(SubscriptionActivity.this, skuDetails.getSku());
                                }
                            });
                            TextView annualSavings = view.findViewById(R.id.annual_savings);

                            // The savings need the same tier's monthly entry, so the list is
                            // scanned again for P1M; if there is none, annual_savings keeps its
                            // layout text.
                            for (SkuDetails details : GooglePlayBillingHandler.getInstance().getPremiumSkuDetails())
                            {
                                if (details.getSubscriptionPeriod().equals("P1M"))
                                {
                                    // Prices are in micros, millionths of the currency unit. For
                                    // example, a monthly price of 2,990,000 times 12 is
                                    // 35,880,000; with a yearly price of 29,990,000 the savings
                                    // are 5,890,000 micros. Dividing by 1,000,000 gives 5.89,
                                    // shown as "5.89" with the monthly entry's currency code.
                                    long monthlyPrice = details.getPriceAmountMicros() * 12;
                                    long yearlyPrice = skuDetails.getPriceAmountMicros();
                                    long savings = monthlyPrice - yearlyPrice;
                                    double formattedSavings = savings / (double) 1000000;
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    annualSavings.setText(getString(R.string.subscription_page_save, details.getPriceCurrencyCode(), df.format(formattedSavings)));
                                }
                            }
                        }
                    }
                }
                else if (position == 1) // Pro Restrictions
                {
                    // Same binding as the premium branch, but from the pro limits and
                    // getProSkuDetails; a change to one branch has to be made in the other as
                    // well.
                    String maxSyncFiles = decimalFormat.format(PreferenceHandler.getInstance().getProMaxSyncedRecordingsTimeLimit(SubscriptionActivity.this));
                    String maxSyncHours = decimalFormat.format(PreferenceHandler.getInstance().getProMaxSyncedRecordingsTimeLimit(SubscriptionActivity.this) / 60);
                    description.setText(getString(R.string.subscription_page_dynamic_offer_1, maxSyncFiles, maxSyncHours));
                    description2.setText(getString(R.string.subscription_page_dynamic_offer_2, PreferenceHandler.getInstance().getProMaxAlbumLimit(SubscriptionActivity.this)));

                    // Configure button prices, etc.
                    for (final SkuDetails skuDetails : GooglePlayBillingHandler.getInstance().getProSkuDetails())
                    {
                        if (skuDetails.getSubscriptionPeriod().equals("P1M"))
                        {
                            Button monthButton = view.findViewById(R.id.subscription_monthly);
                            monthButton.setText(getString(R.string.subscription_page_billed_monthly, skuDetails.getPrice()));
                            monthButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    GooglePlayBillingHandler.getInstance().purchaseSubscription(SubscriptionActivity.this, skuDetails.getSku());
                                }
                            });
                        }
                        else if (skuDetails.getSubscriptionPeriod().equals("P1Y"))
                        {
                            TextView annualPrice = view.findViewById(R.id.annual_price);
                            annualPrice.setText(getString(R.string.subscription_page_billed_annually, skuDetails.getPrice()));
                            CardView annualButton = view.findViewById(R.id.subscription_annual);
                            annualButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    GooglePlayBillingHandler.getInstance().purchaseSubscription(SubscriptionActivity.this, skuDetails.getSku());
                                }
                            });
                            TextView annualSavings = view.findViewById(R.id.annual_savings);
                            for (SkuDetails details : GooglePlayBillingHandler.getInstance().getProSkuDetails())
                            {
                                if (details.getSubscriptionPeriod().equals("P1M"))
                                {
                                    long monthlyPrice = details.getPriceAmountMicros() * 12;
                                    long yearlyPrice = skuDetails.getPriceAmountMicros();
                                    long savings = monthlyPrice - yearlyPrice;
                                    double formattedSavings = savings / (double) 1000000;
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    annualSavings.setText(getString(R.string.subscription_page_save, details.getPriceCurrencyCode(), df.format(formattedSavings)));
                                }
                            }
                        }
                    }
                }

                // Only the page's own title is recolored; the styling in onCreate does not reach
                // views the pager inflates later.
                if (DataHandler.IS_DARK_MODE)
                {
                    TextView title = view.findViewById(R.id.title);
                    title.setTextColor(Color.parseColor("#ffffff"));
                }
            }
            catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.e("DEBUG", "EXCEPTION " + ex.getMessage());
            }

            return view;
        }

        @Override
        public int getCount()
        {
            // The count follows the layouts array, but instantiateItem fills in content only for
            // positions 0 and 1.
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object obj)
        {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object)
        {
            // Removes the view added in instantiateItem; if the pager returns to this position,
            // instantiateItem inflates and binds a fresh view.
            View view = (View) object;
            container.removeView(view);
        }
    }
}
