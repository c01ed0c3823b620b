/*
 * Keeps the app's user settings, one-time UI flags, counters and cached subscription limits in one
 * private SharedPreferences file. Most accessors take a Context, open that file by PREF_NAME, and
 * either read one key with a fixed fallback for when it is absent, or write it through an editor
 * finished with apply(). The shared instance holds no fields of its own, so all state lives in the
 * file and every caller in the process sees the same values. Counter methods read the current
 * number, add one and write it back as separate steps. The subscription limit getters fall back to
 * constants on UserInfoHandler until real limits have been stored.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.brisanex.audiorecorder.R;

import java.util.HashSet;

/**
 * Thin wrapper with no instance state: each method reopens the preferences file from the Context
 * it is given, so any Context of this app reaches the same data.
 */
public class PreferenceHandler {

    /**
     * Lazily created shared instance, null until the first getInstance call.
     */
    private static PreferenceHandler mInstance;

    /**
     * Name of the file every accessor opens; MODE_PRIVATE limits it to this app. If this string
     * changes, the old file is no longer read and every getter falls back to its default.
     */
    private static final String PREF_NAME = "com.brisanex.audiorecorder.preferences";
    /**
     * The string values of these key constants are the names stored on disk, so changing one makes
     * the saved value unreachable. Some values differ from their constant names, for example
     * IS_CUSTOM_SHARE_ENABLED is stored as "customShareEnabled" and ACTIVE_SUBSCRIPTION_TIER_NAME
     * as "activeSubscriptionTier".
     */
    private static final String WIFI_ONLY_FILE_SYNC = "wifiOnlyFileSync";
    private static final String RECORDING_QUALITY = "recordingQuality";
    private static final String IS_ONBOARDING_DISPLAYED = "isOnboardingDisplayed";
    private static final String ONBOARDING_CARD_INDEX = "onboardingCardIndex";
    private static final String IS_FEEDBACK_COMPONENT_DISPLAYED = "isFeedbackComponentDisplayed";
    private static final String IS_USER_SURVEY_COMPONENT_DISPLAYED = "isUserSurveyComponentDisplayed";
    private static final String IS_CLOUD_SYNC_ENABLED = "isCloudSyncEnabled";
    private static final String IS_FIRESTORE_SYNC_COMPLETED = "isFireStoreSyncCompleted";
    private static final String SESSION_NUM = "sessionNum";
    private static final String ACTIVITIES_FIRESTORE_TEST = "activitiesFirestoreTest";
    private static final String SHOW_DEBUG_INFO = "showDebugInfo";
    private static final String IS_KEY_MOMENTS_ENABLED = "isKeyMomentsEnabled";
    private static final String FCM_TOKEN = "fcmToken";
    private static final String PREDEFINED_USE_CASE = "predefinedUseCase";
    private static final String CUSTOM_USE_CASE = "customUseCase";
    private static final String IS_CUSTOM_SHARE_ENABLED = "customShareEnabled";
    private static final String IS_PC_DETAIL_OPENED = "pcDetailOpened";
    private static final String IS_PC_FEEDBACK_PROVIDED = "pcFeedbackProvided";
    private static final String IS_DARK_MODE_ENABLED = "isDarkModeEnabled";
    private static final String MAX_COLLECTION_LIMIT = "maxCollectionLimit";
    private static final String IS_SUBSCRIPTION_OPTIONS_AVAILABLE = "isSubscriptionOptionsAvailable";
    private static final String ACTIVE_SUBSCRIPTION_TIER_NAME = "activeSubscriptionTier";
    private static final String ACTIVE_SUBSCRIPTION_TIER_ID = "activeSubscriptionTierId";
    private static final String MAX_SYNCED_RECORDINGS_TIME_LIMIT = "maxSyncedRecordingsTimeLimit";
    private static final String OWN_RECORDINGS_COUNT = "ownRecordingsCount";
    private static final String STARRED_RECORDINGS = "starredRecordings";
    private static final String IS_LIMITED_TIME_OFFER_DISMISSED = "isLimitedTimeOfferDismissed";
    private static final String DARK_MODE_VARIANT = "darkModeVariant";
    private static final String SUBSCRIPTION_EXPERIMENT_VARIANT = "subscriptionExperimentVariant";
    private static final String PREMIUM_MAX_ALBUM_COUNT = "premiumMaxAlbumCount";
    private static final String PREMIUM_MAX_SYNCABLE_MINUTES = "premiumMaxSyncableMinutes";
    private static final String PRO_MAX_ALBUM_COUNT = "proMaxAlbumCount";
    private static final String PRO_MAX_SYNCABLE_MINUTES = "proMaxSyncableMinutes";
    private static final String KEEP_DISPLAY_ON_DURING_PLAYBACK = "keepDisplayOnDuringPlayback";
    private static final String HOLIDAY_TIP_CARD_DISMISS_COUNT = "holidayTipCardDismissCount";
    private static final String SHOW_HOLIDAY_EXPERIMENT_CARD = "showHolidayExperimentCard";

    /**
     * Creates the instance on the first call and returns that same object afterwards; since it
     * carries no state, callers only rely on it for reaching the methods.
     */
    public static PreferenceHandler getInstance() {
        if (mInstance == null) mInstance = new PreferenceHandler();
        return mInstance;
    }

    /**
     * Returns false until setFeedbackComponentDisplayed has stored true.
     */
    public boolean isFeedbackComponentDisplayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(IS_FEEDBACK_COMPONENT_DISPLAYED, false);
        return bol;
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a read
     * right after this call in the same process already sees the new value.
     */
    public void setFeedbackComponentDisplayed(Context context, boolean shown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_FEEDBACK_COMPONENT_DISPLAYED, shown);
        editor.apply();
    }

    /**
     * Returns false when the key has never been written.
     */
    public boolean isUserSurveyComponentDisplayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(IS_USER_SURVEY_COMPONENT_DISPLAYED, false);
        return bol;
    }

    public void setUserSurveyComponentDisplayed(Context context, boolean shown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_USER_SURVEY_COMPONENT_DISPLAYED, shown);
        editor.apply();
    }

    /**
     * Defaults to true, so cloud sync counts as enabled until the user turns it off.
     */
    public boolean isCloudSyncEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(IS_CLOUD_SYNC_ENABLED, true);
        return bol;
    }

    public void setCloudSyncEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_CLOUD_SYNC_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Returns false on a fresh install, so onboarding is treated as not yet shown.
     */
    public boolean isOnboardingDisplayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(IS_ONBOARDING_DISPLAYED, false);
        return bol;
    }

    /**
     * Stores the flag as given; passing false makes isOnboardingDisplayed report false again.
     */
    public void setIsOnboardingDisplayed(Context context, boolean shown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_ONBOARDING_DISPLAYED, shown);
        editor.apply();
    }

    /**
     * Returns 0 when no index has been stored, which matches the starting value used by
     * incrementOnboardingCardIndex.
     */
    public int getOnboardingCardIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int num = prefs.getInt(ONBOARDING_CARD_INDEX, 0);
        return num;
    }

    /**
     * Reads, adds one and writes back; with the key absent the read gives 0, so the first call
     * stores 1. At Integer.MAX_VALUE the addition wraps to Integer.MIN_VALUE.
     */
    public void incrementOnboardingCardIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int cardIndex = prefs.getInt(ONBOARDING_CARD_INDEX, 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ONBOARDING_CARD_INDEX, cardIndex + 1);
        editor.apply();
    }

    /**
     * Overwrites the index directly with no range check; for example, storing 0 restarts the count
     * used by incrementOnboardingCardIndex.
     */
    public void setOnboardingCardIndex(Context context, int index) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(ONBOARDING_CARD_INDEX, index);
        editor.apply();
    }

    /**
     * Defaults to true, so file sync is limited to Wi-Fi until the user stores false.
     */
    public boolean isWifiOnlyFileSync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(WIFI_ONLY_FILE_SYNC, true);
        return bol;
    }

    public void setWifiOnlyFileSync(Context context, boolean wifiOnly) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(WIFI_ONLY_FILE_SYNC, wifiOnly);
        editor.apply();
    }

    /**
     * Returns 128000 when no quality has been stored.
     */
    public int getRecordingQuality(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int quality = prefs.getInt(RECORDING_QUALITY, 128000);
        return quality;
    }

    /**
     * Stores any int without checking it against a set of allowed values.
     */
    public void setRecordingQuality(Context context, int quality) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(RECORDING_QUALITY, quality);
        editor.apply();
    }

    /**
     * Defaults to false when the user has never chosen this option.
     */
    public boolean isKeepDisplayOnDuringPlayback(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(KEEP_DISPLAY_ON_DURING_PLAYBACK, false);
        return bol;
    }

    public void setKeepDisplayOnDuringPlayback(Context context, boolean keepOn) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEEP_DISPLAY_ON_DURING_PLAYBACK, keepOn);
        editor.apply();
    }

    /**
     * Defaults to true, so the card counts as visible until setShowHolidayExperimentCard stores
     * false.
     */
    public boolean shouldShowHolidayExperimentCard(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(SHOW_HOLIDAY_EXPERIMENT_CARD, true);
    }

    public void setShowHolidayExperimentCard(Context context, boolean show) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHOW_HOLIDAY_EXPERIMENT_CARD, show);
        editor.apply();
    }

    /**
     * Returns false until setIsFireStoreSyncCompleted stores true.
     */
    public boolean isFireStoreSyncCompleted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(IS_FIRESTORE_SYNC_COMPLETED, false);
        return bol;
    }

    public void setIsFireStoreSyncCompleted(Context context, boolean shown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_FIRESTORE_SYNC_COMPLETED, shown);
        editor.apply();
    }

    /**
     * With the key absent the read gives 0, so the first call stores 1; each later call adds one,
     * for example 4 becomes 5.
     */
    public void incrementSessionNum(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int sessionNum = prefs.getInt(SESSION_NUM, 0);
        sessionNum = sessionNum + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SESSION_NUM, sessionNum);
        editor.apply();
    }

    /**
     * Returns 1, not 0, when the key has never been written.
     */
    public int getSessionNum(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int sessionNum = prefs.getInt(SESSION_NUM, 1);
        return sessionNum;
    }

    /**
     * Overwrites the counter with the given value; later incrementSessionNum calls continue from
     * it.
     */
    public void setSessionNum(Context context, int sessionNum) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(SESSION_NUM, sessionNum);
        editor.apply();
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public boolean showDebugInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(SHOW_DEBUG_INFO, false);
    }

    public void setShowDebugInfo(Context context, boolean show) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHOW_DEBUG_INFO, show);
        editor.apply();
    }

    /**
     * Defaults to true, so key moments count as enabled until the user turns them off.
     */
    public boolean isKeyMomentsEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(IS_KEY_MOMENTS_ENABLED, true);
    }

    public void setIsKeyMomentsEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_KEY_MOMENTS_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Returns an empty string when no token has been stored.
     */
    public String getFCMToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(FCM_TOKEN, "");
        return token;
    }

    /**
     * Editor.putString with a null value removes the key, after which getFCMToken returns the
     * empty-string default again.
     */
    public void setFCMToken(Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(FCM_TOKEN, token);
        editor.apply();
    }

    public boolean isCustomShareEnabled(Context context) {
        return false;
    }

    public void setCustomShareEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_CUSTOM_SHARE_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Stores the string as given, replacing any earlier use case under this key.
     */
    public void setPredefinedUseCase(Context context, String useCase) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREDEFINED_USE_CASE, useCase);
        editor.apply();
    }

    /**
     * Stored under its own key, so it does not overwrite the predefined use case.
     */
    public void setCustomUseCase(Context context, String useCase) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(CUSTOM_USE_CASE, useCase);
        editor.apply();
    }

    /**
     * Returns false until setPublicCollectionDetailOpened stores true.
     */
    public boolean isPublicCollectionDetailOpened(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(IS_PC_DETAIL_OPENED, false);
        return bol;
    }

    public void setPublicCollectionDetailOpened(Context context, boolean shown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_PC_DETAIL_OPENED, shown);
        editor.apply();
    }

    /**
     * Returns false until setPublicCollectionFeedbackProvided stores true.
     */
    public boolean isPublicCollectionFeedbackProvided(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(IS_PC_FEEDBACK_PROVIDED, false);
        return bol;
    }

    public void setPublicCollectionFeedbackProvided(Context context, boolean shown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_PC_FEEDBACK_PROVIDED, shown);
        editor.apply();
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public boolean isDarkModeEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean bol = prefs.getBoolean(IS_DARK_MODE_ENABLED, false);
        return bol;
    }

    public void setDarkModeEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_DARK_MODE_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Returns "darkGray" when no variant has been stored, whether or not dark mode itself is
     * enabled.
     */
    public String getDarkModeVariant(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(DARK_MODE_VARIANT, "darkGray");
    }

    /**
     * Stores any string; it is not checked against known variant names.
     */
    public void setDarkModeVariant(Context context, String variant) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(DARK_MODE_VARIANT, variant);
        editor.apply();
    }

    /**
     * Falls back to UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT only while the key is absent;
     * once a value is stored, later changes to that constant no longer affect the result.
     */
    public int getMaxSyncedRecordingsTimeLimit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(MAX_SYNCED_RECORDINGS_TIME_LIMIT, UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT);
    }

    public void setMaxSyncedRecordingsTimeLimit(Context context, int maxSyncedRecordings) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(MAX_SYNCED_RECORDINGS_TIME_LIMIT, maxSyncedRecordings);
        editor.apply();
    }

    /**
     * Falls back to UserInfoHandler.MAX_COLLECTION_LIMIT while no limit has been stored.
     */
    public int getMaxCollectionLimit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(MAX_COLLECTION_LIMIT, UserInfoHandler.MAX_COLLECTION_LIMIT);
    }

    public void setMaxCollectionLimit(Context context, int maxCollections) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(MAX_COLLECTION_LIMIT, maxCollections);
        editor.apply();
    }

    /**
     * Defaults to false, so subscription options count as unavailable until
     * updateIsSubscriptionOptionsAvailable stores true.
     */
    public boolean isSubscriptionOptionsAvailable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(IS_SUBSCRIPTION_OPTIONS_AVAILABLE, false);
    }

    public void updateIsSubscriptionOptionsAvailable(Context context, boolean isSubscriptionOptionsAvailable) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_SUBSCRIPTION_OPTIONS_AVAILABLE, isSubscriptionOptionsAvailable);
        editor.apply();
    }

    /**
     * Falls back to the literal "standard", while getActiveSubscriptionTierName takes its fallback
     * from a string resource.
     */
    public String getActiveSubscriptionTierId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String tierName = prefs.getString(ACTIVE_SUBSCRIPTION_TIER_ID, "standard");
        return tierName;
    }

    public void setActiveSubscriptionTierId(Context context, String tierId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(ACTIVE_SUBSCRIPTION_TIER_ID, tierId);
        editor.apply();
    }

    /**
     * The fallback is looked up from resources on each call, so it follows the app's current
     * resources and is only used while no name has been stored.
     */
    public String getActiveSubscriptionTierName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String tierName = prefs.getString(ACTIVE_SUBSCRIPTION_TIER_NAME, context.getString(R.string.subscription_tier_standard));
        return tierName;
    }

    public void setActiveSubscriptionTierName(Context context, String tierName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(ACTIVE_SUBSCRIPTION_TIER_NAME, tierName);
        editor.apply();
    }

    /**
     * Returns 0 when no count has been stored.
     */
    public int getOwnRecordingsCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int count = prefs.getInt(OWN_RECORDINGS_COUNT, 0);
        return count;
    }

    /**
     * Overwrites the count as given; nothing here derives it from the recordings themselves.
     */
    public void setOwnRecordingsCount(Context context, int count) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(OWN_RECORDINGS_COUNT, count);
        editor.apply();
    }

    /**
     * Uses the same fallback as getMaxCollectionLimit, so before any tier limits are stored the
     * base, premium and pro album limits are all equal.
     */
    public int getPremiumMaxAlbumLimit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREMIUM_MAX_ALBUM_COUNT, UserInfoHandler.MAX_COLLECTION_LIMIT);
    }

    /**
     * Stores the value as given with no comparison against the base or pro limit.
     */
    public void setPremiumMaxAlbumLimit(Context context, int maxAlbums) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(PREMIUM_MAX_ALBUM_COUNT, maxAlbums);
        editor.apply();
    }

    /**
     * Shares its fallback with getMaxSyncedRecordingsTimeLimit, so the two match until a premium
     * value is stored under its own key.
     */
    public int getPremiumMaxSyncedRecordingsTimeLimit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREMIUM_MAX_SYNCABLE_MINUTES, UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT);
    }

    public void setPremiumMaxSyncedRecordingsTimeLimit(Context context, int maxSyncedRecordings) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(PREMIUM_MAX_SYNCABLE_MINUTES, maxSyncedRecordings);
        editor.apply();
    }

    /**
     * Same fallback as the premium and base album limits until a pro value is stored.
     */
    public int getProMaxAlbumLimit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PRO_MAX_ALBUM_COUNT, UserInfoHandler.MAX_COLLECTION_LIMIT);
    }

    public void setProMaxAlbumLimit(Context context, int maxAlbums) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(PRO_MAX_ALBUM_COUNT, maxAlbums);
        editor.apply();
    }

    /**
     * Same fallback as the premium and base time limits until a pro value is stored.
     */
    public int getProMaxSyncedRecordingsTimeLimit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PRO_MAX_SYNCABLE_MINUTES, UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT);
    }

    public void setProMaxSyncedRecordingsTimeLimit(Context context, int maxSyncedRecordings) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(PRO_MAX_SYNCABLE_MINUTES, maxSyncedRecordings);
        editor.apply();
    }

    /**
     * Returns a new HashSet on each call, empty when nothing has been starred; changes the caller
     * makes to it are not saved until it is passed to updateStarredRecordingIds.
     */
    public HashSet<String> getStarredRecordingIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // can't modify stringSet object directly, need to make a copy of it
        HashSet<String> recordingIds = (HashSet<String>) prefs.getStringSet(STARRED_RECORDINGS, new HashSet<String>());
        // The copy keeps the caller's additions and removals away from the set instance held by
        // SharedPreferences.
        return new HashSet<String>(recordingIds);
    }

    /**
     * Replaces the whole stored set rather than merging into it; to star one recording, take the
     * copy from getStarredRecordingIds, add the id and pass the set back. Adding an id that is
     * already present leaves the set unchanged.
     */
    public void updateStarredRecordingIds(Context context, HashSet<String> recordingIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putStringSet(STARRED_RECORDINGS, recordingIds);
        editor.apply();
    }

    /**
     * Returns false until updateIsLimitedTimeOfferDismissed stores true.
     */
    public boolean isLimitedTimeOfferDismissed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(IS_LIMITED_TIME_OFFER_DISMISSED, false);
    }

    public void updateIsLimitedTimeOfferDismissed(Context context, boolean isLimitedTimeOfferDismissed) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_LIMITED_TIME_OFFER_DISMISSED, isLimitedTimeOfferDismissed);
        editor.apply();
    }

    /**
     * Returns "control" when no experiment variant has been stored.
     */
    public String getSubscriptionExperimentVariant(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SUBSCRIPTION_EXPERIMENT_VARIANT, "control");
    }

    /**
     * Stores any string as the variant; no value is checked here.
     */
    public void setSubscriptionExperimentVariant(Context context, String variant) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SUBSCRIPTION_EXPERIMENT_VARIANT, variant);
        editor.apply();
    }

    /**
     * Returns 0 when the card has never been dismissed.
     */
    public int getHolidayTipCardDismissCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(HOLIDAY_TIP_CARD_DISMISS_COUNT, 0);
    }

    /**
     * Same read, add one and write-back pattern as the other counters: an absent key counts as 0,
     * so the first dismissal stores 1.
     */
    public void incrementHolidayTipCardDismissCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int cardDismissCount = prefs.getInt(HOLIDAY_TIP_CARD_DISMISS_COUNT, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(HOLIDAY_TIP_CARD_DISMISS_COUNT, cardDismissCount + 1);
        editor.apply();
    }
}
