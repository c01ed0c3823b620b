/*
 * Drives the subscription flow for signed-in users whose plans come from a fake Functions server
 * and whose prices come from the billing client. Each test signs in through TestSupport and waits
 * until UserInfoHandler reports subscription as enabled. It then builds MainActivity with a deep
 * link to the subscription page and builds whichever activity MainActivity started. Name-ascending
 * order runs freeUser first, then handedIn, then offerScreen. The static dark-mode flag is reset
 * after every test.
 */
package com.brisanex.audiorecorder;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.activities.SubscriptionActivity;
import com.brisanex.audiorecorder.activities.SubscriptionOfferActivity;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.GooglePlayBillingHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.google.firebase.firestore.FirestoreServer;
import com.google.firebase.functions.FunctionsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.DecimalFormat;
import java.util.Collections;

/**
 * Going premium: the subscription screens, the billing client's answer and the purchase check.
 * UserInfoHandler.init runs once per process, so the plan limits it stores reach only the first
 * test's Application: the test that reads them runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PremiumTest {

    /**
     * Set again for each test in setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Onboarding is marked as displayed before any MainActivity is built in a test.
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
    }

    @After
    public void tearDown() {
        // IS_DARK_MODE is static, so without this reset the dark-mode test would leak into tests
        // that run after it.
        DataHandler.IS_DARK_MODE = false;
    }

    @Test
    public void freeUserSeesThePlansWithPricesAndLeavesTheMonthlyFlowUnpaid() {
        SubscriptionActivity subscription = openSubscriptionScreen("premium-user");

        // The premium card shows the premium plan of fetchUserInfo and the prices billing gave.
        ViewGroup pager = (ViewPager) subscription.findViewById(R.id.view_pager);
        View premiumCard = pager.getChildAt(0);
        FunctionsServer.Plan premium = FunctionsServer.getPlans().get("premium");
        // The pattern groups thousands; for example 12000 minutes becomes "12,000" in an English
        // locale, and 12000 / 60 gives 200 hours through integer division.
        DecimalFormat format = new DecimalFormat("#,###,###");
        assertEquals(app.getString(R.string.subscription_page_dynamic_offer_1, format.format(premium.maxSyncableMinutes),
                format.format(premium.maxSyncableMinutes / 60)), text(premiumCard, R.id.description));
        assertEquals(app.getString(R.string.subscription_page_dynamic_offer_2, premium.maxAlbumCount), text(premiumCard, R.id.description2));
        assertEquals(app.getString(R.string.subscription_page_billed_monthly, "$4.99"), text(premiumCard, R.id.subscription_monthly));
        assertEquals(app.getString(R.string.subscription_page_billed_annually, "$39.99"), text(premiumCard, R.id.annual_price));

        // MONTHLY opens Google Play's sheet for the monthly plan; the user leaves it without paying.
        premiumCard.findViewById(R.id.subscription_monthly).performClick();
        idle(300);
        // The monthly click is detected through the billing client's log line that names
        // premium_monthly.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(l -> l.msg.startsWith("Billing flow for premium_monthly:")));
        assertFalse(UserInfoHandler.getInstance().isUserSubscribed());
        // No purchase came back, so the verification panel stays hidden.
        assertEquals(View.GONE, subscription.findViewById(R.id.subscription_verification_layout).getVisibility());
    }

    @Test
    public void handedInPurchaseIsRefusedByVerificationAndTheScreenShowsIt() throws Exception {
        SubscriptionActivity subscription = openSubscriptionScreen("buyer");

        // Google Play hands back a purchase (only a test can); the server refuses it.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.brisanex.audiorecorder\","
                + "\"productId\":\"premium_monthly\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"autoRenewing\":true}", "signature");
        // Calls the purchase listener directly with an OK result, as the billing library would
        // after a purchase.
        GooglePlayBillingHandler.getInstance().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        // Gives the server verification time to answer before the panel is read.
        idle(300);

        View verification = subscription.findViewById(R.id.subscription_verification_layout);
        assertEquals(View.VISIBLE, verification.getVisibility());
        assertEquals("Purchase Unsuccessful", text(verification, R.id.title));
        // The error text is the subscription_error string filled with the server's
        // purchase_not_verified code.
        assertEquals(app.getString(R.string.subscription_error, "purchase_not_verified"), text(verification, R.id.error_message));
        assertFalse(UserInfoHandler.getInstance().isUserSubscribed());
        // The refused purchase leaves the user's Firestore document at the default tier.
        assertEquals(FunctionsServer.DEFAULT_TIER, FirestoreServer.read("users/buyer").get("tier"));
    }

    @Test
    public void offerScreenInDarkModeKeepsTheMonthlyPlanChosen() {
        // The tier is set before sign-in so that the fetched user info carries it; with this tier,
        // the deep link leads to SubscriptionOfferActivity rather than SubscriptionActivity.
        FunctionsServer.setUserTier("offer-user", "strict-feature-free");
        signInAndFetchUserInfo("offer-user");
        // The dark-mode statics are set before the offer activity is built so that its cards pick
        // the dark drawables.
        DataHandler.IS_DARK_MODE = true;
        DataHandler.DARK_MODE_VARIANT = "darkGray";
        Intent next = goPremium();
        assertEquals(SubscriptionOfferActivity.class.getName(), next.getComponent().getClassName());
        SubscriptionOfferActivity offer = Robolectric.buildActivity(SubscriptionOfferActivity.class, next).setup().get();
        idle(300);

        // The first fragment of the offer screen is taken as the premium page.
        Fragment premiumPage = offer.getSupportFragmentManager().getFragments().get(0);
        View monthly = premiumPage.getView().findViewById(R.id.monthly_card_view);
        // getCreatedFromResId shows which drawable resource the monthly card's background was
        // inflated from.
        assertEquals(R.drawable.subscription_offer_card_selected_premium_dark, shadowOf(monthly.getBackground()).getCreatedFromResId());
        assertEquals(app.getString(R.string.subscription_page_billed_per_month, "$4.99"), text(monthly, R.id.monthly_description));
    }

    /**
     * Signs in, follows the subscription deep link, checks that it led to SubscriptionActivity and
     * builds that activity from the started intent.
     */
    private SubscriptionActivity openSubscriptionScreen(String uid) {
        signInAndFetchUserInfo(uid);
        Intent next = goPremium();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, next).setup().get();
        idle(300);
        return subscription;
    }

    private void signInAndFetchUserInfo(String uid) {
        TestSupport.signIn(uid, "Pat", uid + "@example.org");
        // isSubscriptionEnabled is the signal that the user info fetch has finished; the idle
        // after it lets any follow-up work run.
        idleUntil("the user's plans", () -> UserInfoHandler.getInstance().isSubscriptionEnabled);
        idle(300);
    }

    /** A "go premium" notice or link opens MainActivity on the subscription page. */
    private Intent goPremium() {
        // The deep-link extras ask MainActivity to open the subscription page instead of a tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(Constants.DEEPLINK_SELECTED_TAB, Constants.DEEPLINK_SUBSCRIPTION_PAGE)).setup().get();
        // Null if MainActivity started nothing, which makes the callers' getComponent call throw.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The view must exist and be a TextView, or the lookup throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
