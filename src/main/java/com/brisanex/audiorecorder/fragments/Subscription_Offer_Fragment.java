/*
 * Builds one page of a subscription offer for a tier given as a fragment argument: free, premium
 * or pro. onCreateView fills in the titles, feature lines, icon tints and button colours for that
 * tier, then wires the start, restore, annual and monthly click handlers. Shared state is mTier
 * and mSelectedSubscriptionOption, the SKU id that the start button passes to
 * GooglePlayBillingHandler.purchaseSubscription; selectTier and displayPrices both write it.
 * displayPrices shows a loading state for each price card until a SKU with the matching period
 * arrives. The host can call refreshPrices later to redraw prices once billing details are
 * available.
 */
package com.brisanex.audiorecorder.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.SubscriptionOfferActivity;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.GooglePlayBillingHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.List;

public class Subscription_Offer_Fragment extends Fragment{
    /**
     * Tier keys given to newInstance and matched by every switch in this class; any other value
     * leaves the page with only its layout defaults.
     */
    public static final String SUBSCRIPTION_TIER_FREE = "free";
    public static final String SUBSCRIPTION_TIER_PREMIUM = "premium";
    public static final String SUBSCRIPTION_TIER_PRO = "pro";

    /**
     * Tier read from the "tier" argument in onCreateView; it is null until then, which makes
     * refreshPrices return early.
     */
    private String mTier;
    /**
     * SKU id to purchase, picked from the current tier's SkuDetails by selectTier or, if still
     * empty, by the monthly branch of displayPrices; empty blocks the purchase with a toast.
     */
    private String mSelectedSubscriptionOption;

    private RelativeLayout mAnnualLoadingLayout;
    private RelativeLayout mMonthlyLoadingLayout;
    private CardView mAnnualCardView;
    private CardView mMonthlyCardView;
    private TextView mAnnualTitle;
    private TextView mAnnualDescription;
    private TextView mMonthlyTitle;
    private TextView mMonthlyDescription;


    public Subscription_Offer_Fragment() {
    }

    /**
     * Passes the tier through the arguments Bundle under the key "tier", which is the key
     * onCreateView reads.
     */
    public static Subscription_Offer_Fragment newInstance(String tier){
        Subscription_Offer_Fragment fragment = new Subscription_Offer_Fragment();
        Bundle args = new Bundle();
        args.putString("tier", tier);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_subscription_offer, container, false);
        // A missing argument becomes "", and the early return then hands back the inflated layout
        // with no texts, colours or click handlers set.
        mTier = getArguments().getString("tier", "");
        if(TextUtils.isEmpty(mTier)) return rootLayout;

        TextView title = rootLayout.findViewById(R.id.title);
        TextView description1 = rootLayout.findViewById(R.id.description_1);
        TextView description2 = rootLayout.findViewById(R.id.description_2);
        TextView description3 = rootLayout.findViewById(R.id.description_3);
        TextView description4 = rootLayout.findViewById(R.id.description_4);
        ImageView checkIcon1 = rootLayout.findViewById(R.id.check_icon_1);
        ImageView checkIcon2 = rootLayout.findViewById(R.id.check_icon_2);
        ImageView checkIcon3 = rootLayout.findViewById(R.id.check_icon_3);
        ImageView checkIcon4 = rootLayout.findViewById(R.id.check_icon_4);

        RelativeLayout offer3Layout = rootLayout.findViewById(R.id.offer_3);
        RelativeLayout offer4Layout = rootLayout.findViewById(R.id.offer_4);
        mAnnualLoadingLayout = rootLayout.findViewById(R.id.annual_loading_layout);
        mAnnualCardView = rootLayout.findViewById(R.id.annual_card_view);
        mAnnualTitle = rootLayout.findViewById(R.id.annual_title);
        mAnnualDescription = rootLayout.findViewById(R.id.annual_description);
        mMonthlyLoadingLayout = rootLayout.findViewById(R.id.monthly_loading_layout);
        mMonthlyCardView = rootLayout.findViewById(R.id.monthly_card_view);
        mMonthlyTitle = rootLayout.findViewById(R.id.monthly_title);
        mMonthlyDescription = rootLayout.findViewById(R.id.monthly_description);

        TextView subscriptionTerms = rootLayout.findViewById(R.id.subscription_terms);
        TextView subscriptionTermsDetails = rootLayout.findViewById(R.id.subscription_terms_details);
        // Html.fromHtml turns the <b> tag into a bold span, so only the first sentence of the
        // terms is bold.
        subscriptionTermsDetails.setText(Html.fromHtml(
                "<b>The subscription will automatically renew unless turned off in your Google Play account settings at least 24 hours before the current billing period ends.</b> " +
                        "You can go to through Google Play Account settings to manage your subscription and turn off auto-renew. Your Google Play Account will be charged when the purchase is confirmed. If you subscribe before your free trial ends, " +
                        "the rest of your free trial period will be forfeited as soon as your purchase is confirmed. By using Brisanex, you agree to the Terms of Service and Privacy Policy."
                ));

        CardView startTrialCard = rootLayout.findViewById(R.id.start_trial_card);
        startTrialCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The free tier has nothing to buy, so its button only closes the host activity;
                // the cast fails if the host is not a SubscriptionOfferActivity, and that or any
                // other exception is sent to Crashlytics instead of crashing.
                if(!TextUtils.isEmpty(mTier) && mTier.equals(SUBSCRIPTION_TIER_FREE)) {
                    try {
                        ((SubscriptionOfferActivity) getActivity()).closePage();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    // For paid tiers a SKU must already be chosen; it is set at creation only if
                    // the tier's SkuDetails list has a monthly entry, so before prices load this
                    // shows the toast.
                    if (TextUtils.isEmpty(mSelectedSubscriptionOption)) {
                        Toast.makeText(getContext(), R.string.generic_please_select_subscription_option, Toast.LENGTH_SHORT).show();
                    } else {
                        GooglePlayBillingHandler.getInstance().purchaseSubscription(getActivity(), mSelectedSubscriptionOption);
                    }
                }
            }
        });

        // Groups thousands with commas and drops any fraction, so 12345 formats as "12,345".
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        RelativeLayout restorePurchasesLayout = rootLayout.findViewById(R.id.restore_layout);
        restorePurchasesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The restore row is hidden for the free tier below, so only paid-tier pages reach
                // this call.
                GooglePlayBillingHandler.getInstance().restoreSubscription();
            }
        });

        switch (mTier){
            case SUBSCRIPTION_TIER_FREE:
                title.setText(Html.fromHtml("Brisanex Standard <font color='#0E63C0'>is free forever</font>"));
                // The constant is divided by 60 for the first figure and by 3600 for the second,
                // while the paid tiers below use their preference value directly and divide by 60
                // once, so the two sources are on scales a factor of 60 apart.
                description1.setText(getString(R.string.subscription_page_dynamic_offer_1,
                        formatter.format(UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT / 60),
                        formatter.format(UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT / 60 / 60)));
                description2.setText(getString(R.string.subscription_page_dynamic_offer_2, 5));
                description3.setText(getString(R.string.subscription_page_unlimited_local_recording));
                checkIcon1.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0E63C0")));
                checkIcon2.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0E63C0")));
                checkIcon3.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0E63C0")));
                // Only three feature lines apply to the free tier, so the fourth row and its
                // description are left unset and hidden.
                offer4Layout.setVisibility(View.GONE);
                startTrialCard.setCardBackgroundColor(Color.parseColor("#1163c0"));
                ((TextView) rootLayout.findViewById(R.id.start_trial_title)).setText("START USING BRISANEX");
                // The free tier has no prices, so both price cards, the terms and restore controls
                // are removed from layout.
                mAnnualCardView.setVisibility(View.GONE);
                mMonthlyCardView.setVisibility(View.GONE);
                subscriptionTerms.setVisibility(View.GONE);
                subscriptionTermsDetails.setVisibility(View.GONE);
                restorePurchasesLayout.setVisibility(View.GONE);
                break;
            case SUBSCRIPTION_TIER_PREMIUM:

                // Preselects the monthly SKU; because it runs before displayPrices, and
                // displayPrices only fills an empty selection, this choice is the one kept.
                selectTier(GooglePlayBillingHandler.getInstance().getPremiumSkuDetails(), "P1M");
                // Read twice from preferences: the raw value is the first figure and the value
                // divided by 60 the second, both through the grouping formatter.
                String premiumMinutes = formatter.format((PreferenceHandler.getInstance().getPremiumMaxSyncedRecordingsTimeLimit(getActivity())));
                String premiumHours = formatter.format(((PreferenceHandler.getInstance().getPremiumMaxSyncedRecordingsTimeLimit(getActivity())) / 60));

                title.setText(Html.fromHtml("Brisanex <font color='#0E63C0'>Premium</font>"));
                description1.setText(getString(R.string.subscription_page_dynamic_offer_1, premiumMinutes, premiumHours));
                checkIcon1.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0E63C0")));
                checkIcon2.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0E63C0")));
                checkIcon3.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0E63C0")));
                checkIcon4.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0E63C0")));
                startTrialCard.setCardBackgroundColor(Color.parseColor("#1163c0"));
                // The monthly card starts with the selected background to match the monthly
                // preselection above; the annual card keeps its layout background until clicked.
                if(DataHandler.IS_DARK_MODE){
                    mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_premium_dark));
                } else {
                    mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_premium));
                }

                // Fills both price cards from the premium SKU list, or leaves them in the loading
                // state if that list has no matching periods yet.
                displayPrices(GooglePlayBillingHandler.getInstance().getPremiumSkuDetails());

                description2.setText(getString(R.string.subscription_page_dynamic_offer_2, 10));
                description3.setText(getString(R.string.fragment_subscription_offer_description_4));
                description4.setText(getString(R.string.subscription_premium_offer_4));
                break;
            case SUBSCRIPTION_TIER_PRO:
                // Same flow as the premium case but with the pro SKU list, pro colours and
                // selected-card drawables.
                selectTier(GooglePlayBillingHandler.getInstance().getProSkuDetails(), "P1M");
                String proMinutes = formatter.format((PreferenceHandler.getInstance().getProMaxSyncedRecordingsTimeLimit(getActivity())));
                String proHours = formatter.format(((PreferenceHandler.getInstance().getProMaxSyncedRecordingsTimeLimit(getActivity())) / 60));
                title.setText(Html.fromHtml("Brisanex <font color='#d90f28'>Pro</font>"));
                description1.setText(getString(R.string.subscription_page_dynamic_offer_1, proMinutes, proHours));
                checkIcon1.setImageTintList(ColorStateList.valueOf(Color.parseColor("#d90f28")));
                checkIcon2.setImageTintList(ColorStateList.valueOf(Color.parseColor("#d90f28")));
                checkIcon3.setImageTintList(ColorStateList.valueOf(Color.parseColor("#d90f28")));
                checkIcon4.setImageTintList(ColorStateList.valueOf(Color.parseColor("#d90f28")));
                startTrialCard.setCardBackgroundColor(Color.parseColor("#d90f28"));
                if(DataHandler.IS_DARK_MODE){
                    mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_pro_dark));
                } else {
                    mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_pro));
                }

                displayPrices(GooglePlayBillingHandler.getInstance().getProSkuDetails());

                description2.setText(getString(R.string.subscription_page_dynamic_offer_2, 50));
                description3.setText(getString(R.string.fragment_subscription_offer_description_4));
                description4.setText(getString(R.string.subscription_premium_offer_4));
                break;
        }

        mAnnualCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects the tier's yearly SKU and highlights the annual card; if no yearly SKU
                // is present the previous selection stays, since selectTier only writes on a
                // match.
                switch (mTier){
                    case SUBSCRIPTION_TIER_PREMIUM:
                        selectTier(GooglePlayBillingHandler.getInstance().getPremiumSkuDetails(), "P1Y");
                        if(DataHandler.IS_DARK_MODE){
                            mAnnualCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_premium_dark));
                        } else {
                            mAnnualCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_premium));
                        }
                        break;
                    case SUBSCRIPTION_TIER_PRO:
                        selectTier(GooglePlayBillingHandler.getInstance().getProSkuDetails(), "P1Y");
                        if(DataHandler.IS_DARK_MODE){
                            mAnnualCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_pro_dark));
                        } else {
                            mAnnualCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_pro));
                        }
                        break;
                }
                // Runs for every tier, unhighlighting the monthly card so only one card looks
                // selected.
                if(DataHandler.IS_DARK_MODE){
                    mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_unselected_dark));
                } else {
                    mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_unselected));
                }
            }
        });

        mMonthlyCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the annual handler: selects the tier's monthly SKU, highlights this
                // card and unhighlights the annual one.
                switch (mTier){
                    case SUBSCRIPTION_TIER_PREMIUM:
                        selectTier(GooglePlayBillingHandler.getInstance().getPremiumSkuDetails(), "P1M");
                        if(DataHandler.IS_DARK_MODE){
                            mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_premium_dark));
                        } else {
                            mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_premium));
                        }
                        break;
                    case SUBSCRIPTION_TIER_PRO:
                        selectTier(GooglePlayBillingHandler.getInstance().getProSkuDetails(), "P1M");
                        if(DataHandler.IS_DARK_MODE){
                            mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_pro_dark));
                        } else {
                            mMonthlyCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_selected_pro));
                        }
                        break;
                }
                if(DataHandler.IS_DARK_MODE){
                    mAnnualCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_unselected_dark));
                } else {
                    mAnnualCardView.setBackground(getContext().getResources().getDrawable(R.drawable.subscription_offer_card_unselected));
                }
            }

        });

        // dark mode
        if(DataHandler.IS_DARK_MODE){
            // Dark-mode colours are applied after the tier switch so they override the text
            // colours the layout sets; the <font color> spans in the titles keep their own colour
            // because spans take priority over setTextColor.
            RelativeLayout startTrialLayout = rootLayout.findViewById(R.id.start_trial_layout);
            startTrialLayout.setBackgroundColor(Color.parseColor("#cc16191e"));

            title.setTextColor(Color.parseColor("#ffffff"));
            description1.setTextColor(Color.parseColor("#7e838a"));
            description2.setTextColor(Color.parseColor("#7e838a"));
            description3.setTextColor(Color.parseColor("#7e838a"));
            description4.setTextColor(Color.parseColor("#7e838a"));
            subscriptionTermsDetails.setTextColor(Color.parseColor("#7e838a"));

            mAnnualTitle.setTextColor(Color.parseColor("#ffffff"));
            mAnnualDescription.setTextColor(Color.parseColor("#ffffff"));
            mMonthlyTitle.setTextColor(Color.parseColor("#ffffff"));
            mMonthlyDescription.setTextColor(Color.parseColor("#ffffff"));
        }

        return rootLayout;
    }

    /**
     * Puts both cards into a loading state first, then reveals each card only when a SKU with its
     * period is found, so an empty list leaves both cards loading until a later refreshPrices
     * call.
     */
    private void displayPrices(List<SkuDetails> skuDetails){
        mAnnualLoadingLayout.setVisibility(View.VISIBLE);
        mAnnualTitle.setVisibility(View.INVISIBLE);
        mAnnualDescription.setVisibility(View.INVISIBLE);

        mMonthlyLoadingLayout.setVisibility(View.VISIBLE);
        mMonthlyTitle.setVisibility(View.INVISIBLE);
        mMonthlyDescription.setVisibility(View.INVISIBLE);

        for(SkuDetails skuDetail: skuDetails){
            if(skuDetail.getSubscriptionPeriod().equals("P1M")){
                // Fills the selection only when nothing is chosen yet, so a refresh after the user
                // tapped a card does not undo that choice.
                if(TextUtils.isEmpty(mSelectedSubscriptionOption)) mSelectedSubscriptionOption = skuDetail.getSku();
                mMonthlyLoadingLayout.setVisibility(View.GONE);
                mMonthlyTitle.setVisibility(View.VISIBLE);
                mMonthlyDescription.setVisibility(View.VISIBLE);
                // Uses the store's formatted price string as is, currency symbol included.
                mMonthlyDescription.setText(getString(R.string.subscription_page_billed_per_month, skuDetail.getPrice()));
            } else if(skuDetail.getSubscriptionPeriod().equals("P1Y")){
                mAnnualLoadingLayout.setVisibility(View.GONE);
                mAnnualTitle.setVisibility(View.VISIBLE);
                mAnnualDescription.setVisibility(View.VISIBLE);

                // The yearly card shows the price both as a per-month figure and as the full
                // yearly price, with the currency code from the SKU.
                DecimalFormat df = new DecimalFormat("0.00");
                // Integer division on the micros comes first, then scaling to whole units; for
                // example 59,990,000 micros becomes 4,999,166 after /12, then 4.999166, shown as
                // "5.00".
                double monthlyRate = (skuDetail.getPriceAmountMicros() / 12) / 1000000.0;
                mAnnualDescription.setText(
                        getString(R.string.subscription_page_billed_per_year,
                                skuDetail.getPriceCurrencyCode(),
                                df.format(monthlyRate),
                                skuDetail.getPrice())
                );
            }
        }
    }

    /**
     * Scans the list for the given ISO 8601 period ("P1M" or "P1Y"); if several SKUs match, the
     * last one wins, and if none matches the field keeps its previous value.
     */
    private void selectTier(List<SkuDetails> skuDetails, String tier){
        for(SkuDetails skuDetail: skuDetails){
            if(skuDetail.getSubscriptionPeriod().equals(tier)){
                mSelectedSubscriptionOption = skuDetail.getSku();
            }
        }
    }

    /**
     * Re-runs displayPrices for the current paid tier so price cards can be filled once billing
     * details have loaded; it changes neither the card backgrounds nor a selection that is already
     * set.
     */
    public void refreshPrices() {
        // Returns when the view has not been created yet, because mTier is still null, or when the
        // tier argument was empty.
        if(TextUtils.isEmpty(mTier)) return;

        switch (mTier){
            case SUBSCRIPTION_TIER_PREMIUM:
                displayPrices(GooglePlayBillingHandler.getInstance().getPremiumSkuDetails());
                break;
            case SUBSCRIPTION_TIER_PRO:
                displayPrices(GooglePlayBillingHandler.getInstance().getProSkuDetails());
                break;
            // The free tier shows no prices, so it has nothing to refresh.
            default:
                // do nothing
        }
    }
}
