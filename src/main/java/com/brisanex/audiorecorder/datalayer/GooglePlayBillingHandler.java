/*
 * Wraps the Play Billing client for subscription sales. It loads the offered subscription SKUs,
 * tracks the latest purchase it has seen, launches purchase or replacement flows, and sends each
 * purchase to the verifyGooglePlaySubscription Firebase callable for server-side checks. init must
 * run before startConnection, and setAvailableSubscriptionIds must run before setup finishes,
 * because the SKU query reads that list once billing is ready. Results reach the UI only as
 * EventBus events: Event_SubscriptionOptionsFetched when SKU details arrive, and
 * Event_VerifySubscription with code 2 when verification starts or code 4 with a title and message
 * on failure. After a successful verification, user info is reloaded through UserInfoHandler
 * instead of being announced here.
 */
package com.brisanex.audiorecorder.datalayer;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brisanex.audiorecorder.events.Event_SubscriptionOptionsFetched;
import com.brisanex.audiorecorder.events.Event_VerifySubscription;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class GooglePlayBillingHandler implements PurchasesUpdatedListener {

    /**
     * Created on the first getInstance call without locking; the protected constructor still
     * allows subclasses.
     */
    private static GooglePlayBillingHandler mInstance;

    protected GooglePlayBillingHandler() { }

    public static GooglePlayBillingHandler getInstance() {
        if (mInstance == null) {
            mInstance = new GooglePlayBillingHandler();
        }
        return mInstance;
    }

    private static String TAG = "BILLING";

    private BillingClient mBillingClient;
    private Context mContext;
    /**
     * The last purchase seen by queryExistingPurchases or onPurchasesUpdated. Each later entry
     * overwrites the earlier one, so when several purchases arrive only the final one is kept;
     * restoreSubscription verifies this one.
     */
    private Purchase mExistingPurchase;
    /**
     * Set by callers or after a successful verification. When it is non-empty,
     * purchaseSubscription passes it as the old SKU, so the new flow replaces that subscription.
     */
    private String mExistingSubscriptionSkuId;
    private List<String> mAvailableSubscriptionIds = new ArrayList<>();
    /**
     * Filled only by querySKUDetails, which sorts SKUs by a substring of their id;
     * purchaseSubscription can buy only SKUs found in these two lists.
     */
    private List<SkuDetails> mPremiumSkuDetails = new ArrayList<>();
    private List<SkuDetails> mProSkuDetails = new ArrayList<>();

    public void setExistingSubscriptionSkuId(String existingSubscriptionSkuId) {
        this.mExistingSubscriptionSkuId = existingSubscriptionSkuId;
    }

    public void setAvailableSubscriptionIds(ArrayList<String> subscriptionIds) {
        this.mAvailableSubscriptionIds = subscriptionIds;
    }

    public List<SkuDetails> getPremiumSkuDetails() {
        return mPremiumSkuDetails;
    }

    public List<SkuDetails> getProSkuDetails() {
        return mProSkuDetails;
    }


    /**
     * Must run before startConnection and purchaseSubscription, which use mBillingClient, and
     * before handlePurchase, which reads the package name from mContext. Registering this instance
     * as listener routes every purchase result to onPurchasesUpdated.
     */
    public void init(Context context) {
        this.mContext = context;
        // Setting PurchasesUpdatedListener - this class - So that it can catch purchase events
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
    }

    public void startConnection() {
        // The setup result arrives asynchronously. Only an OK response loads SKU details and
        // existing purchases; any other code is only logged to analytics. A disconnect is only
        // logged, and no code here reconnects.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    Log.d(TAG, "Billing Client ready!");
                    querySKUDetails();
                    queryExistingPurchases();
                } else {
                    AnalyticsHandler.getInstance().logBillingResponseError(billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "Billing Client disconnected!");
            }
        });
    }

    private void querySKUDetails() {
        List<String> skuList = new ArrayList<>();
        // Copies the ids so the query uses a snapshot of the list as it stands when setup
        // finishes.
        for (String id : mAvailableSubscriptionIds) {
            skuList.add(id);
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // A null or empty list posts nothing, and billingResult is never
                        // inspected, so listeners are not told about a failed query. Each SKU goes
                        // to premium if its id contains "premium_", else to pro if it contains
                        // "pro_", and is otherwise dropped; for example, "monthly_pro_1" lands in
                        // pro.
                        if (skuDetailsList != null && skuDetailsList.size() != 0) {
                            Log.d(TAG, "SKU Query Details Loaded " + skuDetailsList.size());
                            for (SkuDetails details : skuDetailsList) {
                                if (details.getSku().contains("premium_")) {
                                    mPremiumSkuDetails.add(details);
                                }
                                else if (details.getSku().contains("pro_")) {
                                    mProSkuDetails.add(details);
                                }
                            }
                            EventBus.getDefault().post(new Event_SubscriptionOptionsFetched());
                        }
                    }
                });
    }

    public void queryExistingPurchases() {
        // queryPurchases returns at once from the client's cached subscription purchases; it runs
        // after setup and can be called again to refresh mExistingPurchase.
        final Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult != null) {
            if (purchasesResult.getPurchasesList() != null) {
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    Log.d(TAG, "EXISTING PURCHASES " + purchase);
                    mExistingPurchase = purchase;
                }
            }
        }
    }

    /**
     * An already subscribed user, or no known purchase, each log a failed restore and post a
     * code-4 event with a matching message. Otherwise the stored purchase is sent for
     * verification, flagged as not new, so no purchase analytics event is logged.
     */
    public void restoreSubscription() {
        AnalyticsHandler.getInstance().logSubscriptionRestoreStarted();
        if (UserInfoHandler.getInstance().isUserSubscribed()) {
            AnalyticsHandler.getInstance().logSubscriptionRestoreResult(false, "Already Subscribed");
            EventBus.getDefault().post(new Event_VerifySubscription(4, "Restore Unsuccessful", "Already Subscribed!"));
        } else if (mExistingPurchase == null) {
            AnalyticsHandler.getInstance().logSubscriptionRestoreResult(false, "No Subscription found");
            EventBus.getDefault().post(new Event_VerifySubscription(4, "Restore Unsuccessful", "No Subscription found!"));
        }
        else if (mExistingPurchase != null) {
            if (!UserInfoHandler.getInstance().isUserSubscribed()) {
                AnalyticsHandler.getInstance().logSubscriptionRestoreResult(true, "");
                handlePurchase(mExistingPurchase, false);
            }
        }
    }

    public void purchaseSubscription(Activity callerActivity, String skuId) {
        // Returns with no event for an empty id, or for an id whose details were not loaded, so
        // purchases work only after querySKUDetails has filled the lists.
        if (TextUtils.isEmpty(skuId)) {
            return;
        }

        SkuDetails skuDetails = findSkuDetails(skuId);

        Log.d(TAG, "Subscription purchase current active subscription " + mExistingSubscriptionSkuId);
        Log.d(TAG, "Subscription purchase started " + skuId + " " + skuDetails);
        if (skuDetails == null) {
            return;
        }

        BillingFlowParams flowParams = null;
        // A known current SKU turns this into a replacement flow through setOldSku; otherwise a
        // plain new subscription purchase is launched.
        if (!TextUtils.isEmpty(mExistingSubscriptionSkuId)) {
            flowParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setOldSku(mExistingSubscriptionSkuId)
                            .build();
        }
        else {
            flowParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
        }
        if (flowParams == null) {
            return;
        }
        // Only the launch result code is logged here; the purchase outcome arrives later through
        // onPurchasesUpdated.
        BillingResult responseCode = mBillingClient.launchBillingFlow(callerActivity, flowParams);
        Log.d(TAG, "Response Code " + responseCode.getResponseCode());
    }

    /**
     * Linear search of the premium list first, then the pro list; returns null when the id is not
     * loaded.
     */
    private SkuDetails findSkuDetails(String skuId) {
        for (SkuDetails sku : mPremiumSkuDetails) {
            if (skuId.equals(sku.getSku())) {
                return sku;
            }
        }
        for (SkuDetails sku : mProSkuDetails) {
            if (skuId.equals(sku.getSku())) {
                return sku;
            }
        }
        return null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Every delivered purchase is stored as mExistingPurchase before the response code is
        // checked, so the last one is kept even when the code reports an error.
        int responseCode = billingResult.getResponseCode();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "PURCHASES UPDATED " + purchase);
                mExistingPurchase = purchase;
            }
        }

        // OK with a list sends each purchase to verification as a new purchase. USER_CANCELED logs
        // a cancellation. Any other code, including OK with a null list, logs an error.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, true);
            }
        }
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            AnalyticsHandler.getInstance().logSubscriptionPurchaseCancelled(responseCode);
        } else {
            AnalyticsHandler.getInstance().logSubscriptionPurchaseError(responseCode);
        }
    }

    /**
     * isNewPurchase only controls the purchase analytics event. Both paths post the code-2 event
     * and call verifyGooglePlaySubscription with the purchase token, the SKU and this app's
     * package name.
     */
    private void handlePurchase(final Purchase purchase, boolean isNewPurchase) {
        if (isNewPurchase) {
            Log.d(TAG, "Got a verified purchase " + purchase);
            AnalyticsHandler.getInstance().logSubscriptionPurchased(purchase.getSku());
        }

        EventBus.getDefault().post(new Event_VerifySubscription(2, "", ""));
        Map<String, Object> data = new HashMap<>();
        data.put("purchase_token", purchase.getPurchaseToken());
        data.put("sku", purchase.getSku());
        data.put("package_id", mContext.getPackageName());

        FirebaseFunctions.getInstance().getHttpsCallable("verifyGooglePlaySubscription")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "verifyGooglePlaySubscription call finished: " + task.getResult().getData());
                                AnalyticsHandler.getInstance().logSubscriptionVerificationResult(purchase.getSku(), "");
                                // Remembered so that the next purchaseSubscription passes this SKU
                                // as the one being replaced.
                                mExistingSubscriptionSkuId = purchase.getSku();
                                // The response must be a map holding a Boolean under
                                // refresh_id_token. A missing key fails on unboxing, and another
                                // type fails on the cast; both end in the catch below as a
                                // failure, even though success was already logged to analytics.
                                final HashMap<String, Object> payload = (HashMap<String, Object>)task.getResult().getData();
                                // false reloads user info right away. true first forces a new
                                // Firebase ID token and reloads only after the refresh completes,
                                // so the reload uses the new token.
                                if (!(Boolean)payload.get("refresh_id_token")) {
                                    UserInfoHandler.getInstance().fetchUserInfoFromBackend(true);
                                }
                                else {
                                    // Refresh the Firebase ID token before reloading the user info
                                    DataHandler.getInstance().getFirebaseUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        @Override
                                        public void onComplete(Task<GetTokenResult> task) {
                                            // If the token refresh fails, a code-4 event is posted
                                            // and user info is not fetched.
                                            if (task.isSuccessful()) {
                                                UserInfoHandler.getInstance().fetchUserInfoFromBackend(true);
                                            }
                                            else {
                                                EventBus.getDefault().post(new Event_VerifySubscription(4, "Purchase Unsuccessful", "Token load failed"));
                                            }
                                        }
                                    });
                                }
                            } else {
                                // The fallback message is replaced by error_code from a function
                                // error's details when that value is non-empty. Exceptions that
                                // are not function errors keep the fallback and skip the
                                // verification analytics call.
                                String errorMessage = "Unidentified issue";
                                Exception e = task.getException();
                                if (e instanceof FirebaseFunctionsException) { // Function error
                                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                    FirebaseFunctionsException.Code code = ffe.getCode();
                                    HashMap<String, String> details = (HashMap<String, String>) ffe.getDetails();
                                    String errorCode = "unknown";
                                    if (details != null) {
                                        errorCode = details.get("error_code");
                                        if (!TextUtils.isEmpty(errorCode)) {
                                            errorMessage = errorCode;
                                        }
                                    }
                                    AnalyticsHandler.getInstance().logSubscriptionVerificationResult(purchase.getSku(), errorCode);
                                }
                                EventBus.getDefault().post(new Event_VerifySubscription(4, "Purchase Unsuccessful", errorMessage));
                            }

                        }
                        catch (Exception exc) {
                            FirebaseCrashlytics.getInstance().recordException(exc);
                            EventBus.getDefault().post(new Event_VerifySubscription(4, "Purchase Unsuccessful", exc.getMessage()));
                        }
                        return null;
                    }
                });
    }

    /**
     * Turns an ISO 8601 period string, the format Play Billing uses for subscription periods, into
     * display text; for example, "P3M" gives "3 months". Any other value, such as "P2W" or
     * "P1Y6M", returns an empty string, and a null id throws NullPointerException because Java
     * switch on a null String does.
     */
    public String generateSubscriptionPeriodText(String id) {
        String period = "";
        switch (id) {
            case "P1D":
                period = "day";
                break;
            case "P2D":
                period = "2 days";
                break;
            case "P3D":
                period = "3 days";
                break;
            case "P4D":
                period = "4 days";
                break;
            case "P5D":
                period = "5 days";
                break;
            case "P6D":
                period = "6 days";
                break;
            case "P1W":
                period = "week";
                break;
            case "P1M":
                period = "month";
                break;
            case "P3M":
                period = "3 months";
                break;
            case "P6M":
                period = "6 months";
                break;
            case "P1Y":
                period = "year";
                break;
            default:
                break;
        }
        return period;
    }
}
