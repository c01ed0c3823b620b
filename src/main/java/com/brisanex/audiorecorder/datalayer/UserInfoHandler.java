/*
 * Holds the signed-in user's plan state: subscription tier, usage limits, marketing notification
 * channels and referral data. Most values are cached in static or instance fields and persisted
 * through PreferenceHandler. init restores the stored tier and, when a Firebase user exists, calls
 * two Firebase callable functions whose asynchronous callbacks overwrite the cached values. The
 * fetchUserInfo callback also hands subscription options to GooglePlayBillingHandler, triggers a
 * sync state check in SyncHandler and posts EventBus events so screens can refresh. Until the
 * backend answers, callers see the defaults or the values loaded by loadLocalLimits.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.events.Event_UserLimitsUpdated;
import com.brisanex.audiorecorder.events.Event_VerifySubscription;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserInfoHandler {

    private static String TAG = "UserInfoHandler";

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static UserInfoHandler mInstance;

    private Context mContext;

    /**
     * Channel lists taken from the user_settings.marketing part of the fetchUserInfo reply. Both
     * the setters and the fetch replace the list object rather than copying into it.
     */
    private ArrayList<String> mNotificationProductChannels = new ArrayList<>();
    private ArrayList<String> mNotificationOffersChannels = new ArrayList<>();

    /**
     * Referral values filled by loadUserReferralCode, left empty or zero until that call succeeds.
     */
    public static String OWN_REFERRAL_LINK = "";
    public static String OWN_REFERRAL_ID = "";

    public static int BONUS_SYNC_MINUTES = 0;

    public static int SUBSCRIPTION_VARIANT_RECORDING_COUNT = 5;
    public static int SUBSCRIPTION_VARIANT_RECORDING_LENGTH_MAX_RECORDING = 1000*60*30;

    /**
     * The sync limit is kept in seconds: the default is 60*60*10 = 36,000, and fetched values are
     * the backend's minutes times 60. Both limits are static, so every reader sees the latest
     * write.
     */
    public static int MAX_SYNCED_RECORDINGS_TIME_LIMIT = 60*60*10;
    public static int MAX_COLLECTION_LIMIT = 10;

    /**
     * Mirrors whether the backend offered at least one Android subscription, and is restored from
     * preferences in init.
     */
    public boolean isSubscriptionEnabled;

    public String activeSubscriptionTierId;
    public String activeSubscriptionTierName;

    private boolean mIsUserSubscribed;

    /**
     * Set on the first init call so that later calls return at once and do not repeat the backend
     * requests.
     */
    private boolean mInitStarted = false;

    /**
     * Raw text of the last fetchUserInfo reply, or the exception message if handling that reply
     * failed.
     */
    private String mUserLimitsString;

    public static UserInfoHandler getInstance() {

        if (mInstance == null) {
            mInstance = new UserInfoHandler();
        }

        return mInstance;
    }

    public void init(Context context) {

        if(mInitStarted) {
            return;
        }

        mInitStarted = true;
        mContext = context;

        // Stored values are loaded first so the tier and the subscribed flag are usable before the
        // backend replies.
        isSubscriptionEnabled = PreferenceHandler.getInstance().isSubscriptionOptionsAvailable(mContext);

        activeSubscriptionTierId = PreferenceHandler.getInstance().getActiveSubscriptionTierId(mContext);
        activeSubscriptionTierName = PreferenceHandler.getInstance().getActiveSubscriptionTierName(mContext);

        updateIsUserSubscribed();

        // Backend requests need a signed-in Firebase user. Without one, only the stored values are
        // loaded.
        if(DataHandler.getInstance().getFirebaseUser() != null) {

            fetchUserInfoFromBackend(false);
            loadUserReferralCode();
        }
    }

    /**
     * Only an empty tier or the exact ids "free" and "standard" count as unsubscribed. Any other
     * id, for example "pro", sets the flag to true.
     */
    private void updateIsUserSubscribed() {

        if(!TextUtils.isEmpty(activeSubscriptionTierId)) {

            if(activeSubscriptionTierId.equals("free") || activeSubscriptionTierId.equals("standard")) {

                mIsUserSubscribed = false;
            }
            else {

                mIsUserSubscribed = true;
            }
        }
        else {

            mIsUserSubscribed = false;
        }
    }

    public boolean isUserSubscribed() {

        return mIsUserSubscribed;
    }

    public String getUserLimitsString() {

        return mUserLimitsString;
    }

    public ArrayList<String> getNotificationProductChannels() {

        return mNotificationProductChannels;
    }

    /**
     * Replaces the list reference. The next successful fetch overwrites it again.
     */
    public void setNotificationProductChannels(ArrayList<String> channels) {

        mNotificationProductChannels = channels;
    }

    public ArrayList<String> getNotificationOffersChannels() {

        return mNotificationOffersChannels;
    }

    public void setNotificationOffersChannels(ArrayList<String> channels) {

        mNotificationOffersChannels = channels;
    }

    /**
     * Restores limits persisted by an earlier fetch, giving usable values before the backend
     * responds.
     */
    public void loadLocalLimits(Context context) {

        MAX_SYNCED_RECORDINGS_TIME_LIMIT = PreferenceHandler.getInstance().getMaxSyncedRecordingsTimeLimit(context);
        MAX_COLLECTION_LIMIT = PreferenceHandler.getInstance().getMaxCollectionLimit(context);
    }

    /**
     * Relies on init having set mContext. It writes the defaults to both fields and to
     * preferences, then re-requests the referral code and user info, whose callbacks overwrite the
     * defaults when they succeed.
     */
    public void resetLimits() {

        MAX_SYNCED_RECORDINGS_TIME_LIMIT = 60*60*10;
        MAX_COLLECTION_LIMIT = 10;

        PreferenceHandler.getInstance().setMaxSyncedRecordingsTimeLimit(mContext, MAX_SYNCED_RECORDINGS_TIME_LIMIT);
        PreferenceHandler.getInstance().setMaxCollectionLimit(mContext, MAX_COLLECTION_LIMIT);

        loadUserReferralCode();

        fetchUserInfoFromBackend(false);
    }

    /**
     * Sends the platform and app version to fetchUserInfo and handles the reply in the Task
     * callback. afterSubscription selects the follow-up. After a purchase, success posts
     * Event_VerifySubscription with status 3 and requests a subscription-change sync; otherwise a
     * plain sync check runs. The failure path mirrors this with status 4.
     */
    public void fetchUserInfoFromBackend(final boolean afterSubscription) {

        // fetch user data
        FirebaseFunctions mFunctions;

        mFunctions = FirebaseFunctions.getInstance();

        Map<String, Object> data = new HashMap<>();

        data.put("clientPlatform", "android");

        try {

            // If the package lookup fails, the request is still sent without clientVersion, and
            // the exception is recorded in Crashlytics.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String version = pInfo.versionName;

            data.put("clientVersion", version);

        } catch (PackageManager.NameNotFoundException e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Log.d(TAG, "fetchUserInfo call started");

        mFunctions.getHttpsCallable("fetchUserInfo")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {

                    @Override
                    public Object then(Task<HttpsCallableResult> task) {

                        // Any exception here jumps to the catch below and skips the remaining
                        // steps. That includes a failed call surfacing through getResult and a
                        // missing or mistyped field. Limits and tier values written before the
                        // failure keep their new values.
                        try {

                            Log.d(TAG, "fetchUserInfo call finished: " + task.getResult().getData());

                            mUserLimitsString = task.getResult().getData().toString();

                            HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();

                            Boolean refreshIdToken = (Boolean) result.get("refresh_id_token");

                            // The value is unboxed, so the reply must contain refresh_id_token.
                            // When true, a fresh ID token is requested.
                            if (refreshIdToken) {

                                DataHandler.getInstance().getFirebaseUser().getIdToken(true);
                            }

                            HashMap<String, Object> userSettings;

                            // user settings
                            try {

                                // Settings parsing has its own try block, so missing marketing
                                // data leaves the channel lists as they were while the rest of the
                                // reply is still processed. A failure after offers is assigned
                                // leaves the product list unchanged.
                                userSettings = (HashMap<String, Object>) result.get("user_settings");

                                HashMap<String, Object> notifications = (HashMap<String, Object>) userSettings.get("marketing");

                                ArrayList<String> notificationOffersChannel = (ArrayList<String>) notifications.get("offers");
                                mNotificationOffersChannels = notificationOffersChannel;

                                ArrayList<String> notificationProductChannel = (ArrayList<String>) notifications.get("product");
                                mNotificationProductChannels = notificationProductChannel;

                            } catch(Exception e) { }

                            // user limits

                            HashMap<String, Object> userLimits = (HashMap<String, Object>) result.get("user_limits");

                            // Example: max_syncable_minutes of 600 gives 36,000 seconds, the same
                            // as the default. The casts to int require Integer values in the
                            // reply.
                            int maxSyncedRecordings = 60 * (int) userLimits.get("max_syncable_minutes");
                            PreferenceHandler.getInstance().setMaxSyncedRecordingsTimeLimit(mContext, maxSyncedRecordings);
                            MAX_SYNCED_RECORDINGS_TIME_LIMIT = maxSyncedRecordings;

                            int maxCollections = (int) userLimits.get("max_album_count");
                            PreferenceHandler.getInstance().setMaxCollectionLimit(mContext, maxCollections);
                            MAX_COLLECTION_LIMIT = maxCollections;

                            // subscription info

                            HashMap<String, Object> subscriptions = (HashMap<String, Object>) result.get("subscriptions");

                            HashMap<String, Object> currentSubscription = (HashMap<String, Object>) subscriptions.get("current_subscription");

                            String activeSubTierId = (String) currentSubscription.get("tier");

                            // The display name is chosen by substring in this order: an id
                            // containing "free" gets the standard name, then "premium", then
                            // "pro". An id matching none keeps the previous name, which is
                            // persisted again. An empty tier skips all of this.
                            if(!TextUtils.isEmpty(activeSubTierId)) {

                                activeSubscriptionTierId = activeSubTierId;

                                PreferenceHandler.getInstance().setActiveSubscriptionTierId(mContext, activeSubscriptionTierId);

                                if(activeSubTierId.contains("free")) {

                                    activeSubscriptionTierName = mContext.getString(R.string.subscription_tier_standard);
                                }
                                else if(activeSubTierId.contains("premium")) {

                                    activeSubscriptionTierName = mContext.getString(R.string.subscription_tier_premium);
                                }
                                else if(activeSubTierId.contains("pro")) {

                                    activeSubscriptionTierName = mContext.getString(R.string.subscription_tier_pro);
                                }

                                PreferenceHandler.getInstance().setActiveSubscriptionTierName(mContext, activeSubscriptionTierName);

                                updateIsUserSubscribed();
                            }

                            // The current purchase's sku_id is passed to billing only when the
                            // reply includes an info map.
                            HashMap<String, Object> currentInfo = (HashMap<String, Object>) currentSubscription.get("info");

                            if(currentInfo != null) {

                                String currentSkuId = (String) currentInfo.get("sku_id");

                                GooglePlayBillingHandler.getInstance().setExistingSubscriptionSkuId(currentSkuId);
                            }

                            // available subscription

                            HashMap<String, Object> allBillingPlatformsAvailableSubscriptions = (HashMap<String, Object>) subscriptions.get("available_subscriptions");

                            // isSubscriptionEnabled and its stored flag follow whether the android
                            // map has at least one entry.
                            if(allBillingPlatformsAvailableSubscriptions != null) {

                                HashMap<String, Object> availableSubscriptions = (HashMap<String, Object>) allBillingPlatformsAvailableSubscriptions.get("android");

                                if(availableSubscriptions != null && availableSubscriptions.size() > 0) {

                                    PreferenceHandler.getInstance().updateIsSubscriptionOptionsAvailable(mContext, true);

                                    isSubscriptionEnabled = true;
                                }
                                else {

                                    PreferenceHandler.getInstance().updateIsSubscriptionOptionsAvailable(mContext, false);

                                    isSubscriptionEnabled = false;
                                }

                                ArrayList<String> skuIds = new ArrayList<>();

                                // Each key becomes a SKU id. Keys containing "premium_" or "pro_"
                                // also store that plan's album limit and syncable minutes, kept as
                                // minutes rather than converted to seconds.
                                for (Map.Entry<String, Object> entry : availableSubscriptions.entrySet()) {

                                    Log.d("BILLING", "Available android subscription key " + entry.getKey());

                                    HashMap<String, Object> subscriptionLimits = (HashMap<String, Object>) entry.getValue();

                                    if (entry.getKey().contains("premium_")) {

                                        PreferenceHandler.getInstance().setPremiumMaxAlbumLimit(mContext, (int) subscriptionLimits.get("max_album_count"));
                                        PreferenceHandler.getInstance().setPremiumMaxSyncedRecordingsTimeLimit(mContext, (int) subscriptionLimits.get("max_syncable_minutes"));
                                    } else if (entry.getKey().contains("pro_")) {

                                        PreferenceHandler.getInstance().setProMaxAlbumLimit(mContext, (int) subscriptionLimits.get("max_album_count"));
                                        PreferenceHandler.getInstance().setProMaxSyncedRecordingsTimeLimit(mContext, (int) subscriptionLimits.get("max_syncable_minutes"));
                                    }

                                    skuIds.add(entry.getKey());
                                }

                                if (afterSubscription) {

                                    EventBus.getDefault().post(new Event_VerifySubscription(3, "", ""));

                                    AnalyticsHandler.getInstance().logSubscriptionVerificationApplied();

                                    SyncHandler.getInstance().checkSyncState("change", "subscription");
                                } else {

                                    SyncHandler.getInstance().checkSyncState("check", null);
                                }

                                // The SKU list is handed to billing before startConnection is
                                // called.
                                GooglePlayBillingHandler.getInstance().setAvailableSubscriptionIds(skuIds);

                                GooglePlayBillingHandler.getInstance().startConnection();
                            }

                            // Posted only when the whole reply was handled without an exception.
                            EventBus.getDefault().post(new Event_UserLimitsUpdated());

                        } catch (Exception e) {

                            Log.e(TAG, "fetchUserInfo call failed: " + e.getMessage());

                            // On failure this holds the error message instead of the reply text,
                            // and the limits keep their earlier values.
                            mUserLimitsString = e.getMessage();

                            if (afterSubscription) {

                                EventBus.getDefault().post(new Event_VerifySubscription(4, "Purchase Unsuccessful", "Fetch user info failed"));

                                SyncHandler.getInstance().checkSyncState("change", "subscription");
                            } else {

                                SyncHandler.getInstance().checkSyncState("check", null);
                            }
                        }

                        return null;
                    }
                });
    }

    /**
     * Assumes activeSubscriptionTierId is not null. Returns true when the tier id contains any of
     * the four marker substrings.
     */
    public boolean shouldShowSubscriptionOfferActivity() {

        return activeSubscriptionTierId.contains("strict-feature-")
                || activeSubscriptionTierId.contains("strict-recording-length-")
                || activeSubscriptionTierId.contains("strict-recording-count-")
                || activeSubscriptionTierId.contains("standard-limit-");
    }

    /**
     * Requests the user's referral link and id from generateUserReferralCode. The reply map is
     * wrapped in a JSONObject, and the nested receiver_bonus and user_limit_modifiers maps are
     * then read as JSONObjects. additional_syncable_minutes is read as a string and parsed, so 30
     * becomes "30" and then 30. On any error the exception goes to Crashlytics, and fields set
     * before the failure keep their new values.
     */
    private void loadUserReferralCode() {

        FirebaseFunctions mFunctions;

        mFunctions = FirebaseFunctions.getInstance();

        Log.d(TAG, "generateUserReferralCode call started");

        AnalyticsHandler.getInstance().logURefCalled();

        mFunctions.getHttpsCallable("generateUserReferralCode")
                .call()
                .continueWith(new Continuation<HttpsCallableResult, Object>() {

                    @Override
                    public Object then(Task<HttpsCallableResult> task) {

                        try {

                            Log.d(TAG, "generateUserReferralCode call finished: " + task.getResult().getData());

                            HashMap result = (HashMap) task.getResult().getData();

                            JSONObject jsonObj = new JSONObject(result);

                            OWN_REFERRAL_LINK = jsonObj.getString("link");

                            OWN_REFERRAL_ID = jsonObj.getString("uid");

                            AnalyticsHandler.getInstance().logURefGenerated(OWN_REFERRAL_ID);

                            JSONObject receiverBonus = (JSONObject) jsonObj.get("receiver_bonus");

                            JSONObject bonusUserLimitModifiers = (JSONObject) receiverBonus.get("user_limit_modifiers");

                            String bonusKey = bonusUserLimitModifiers.getString("additional_syncable_minutes");

                            BONUS_SYNC_MINUTES = Integer.valueOf(bonusKey);

                            Log.d(TAG, "Own Referral Link: " + OWN_REFERRAL_LINK + "  Bonus sync minutes: " + bonusKey);

                        } catch (Exception e) {

                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        return null;
                    }
                });
    }
}
