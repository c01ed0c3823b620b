/*
 * Turns app events into Firebase Analytics events. Each log method builds a new Bundle of
 * key/value parameters from its arguments, using the string constants below as event and parameter
 * names, and hands it to FirebaseAnalytics.logEvent. One instance is reached through getInstance
 * and needs init with a Context before any log call, because init creates the analytics client and
 * sets the analytics user ID from the signed-in user; later user changes come through the auth
 * listener callbacks. Only playback tracking keeps state between calls: the playback-started
 * methods record the recording and session IDs that the next start and the completion event
 * report. Nested enums describe which recording metadata fields changed, for the metadata-edit
 * event.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.room.Recording;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Used as a process-wide singleton that also listens for auth changes, so the analytics user ID
 * follows the signed-in Firebase user. Every public log method assumes init has already run, since
 * mFirebaseAnalytics stays null until then.
 */
public class AnalyticsHandler implements AuthHandler.IAuthHandlerListener {

    /**
     * Custom analytics events
     */
    private static final String ANALYTICS_EVENT_RECORDING_CREATED = "recording_created";
    /**
     * The string values, not the constant names, are what Firebase Analytics receives as event
     * names. All of them use lowercase letters and underscores, start with a letter and stay well
     * under forty characters, which fits the event naming rules of the Firebase Analytics SDK.
     */
    private static final String ANALYTICS_EVENT_RECORDING_DELETED = "recording_deleted";
    private static final String ANALYTICS_EVENT_RECORDING_SHARED_EXTERNAL = "recording_shared_external";
    private static final String ANALYTICS_EVENT_RECORDING_SENT_EXTERNAL = "recording_sent_external";
    private static final String ANALYTICS_EVENT_RECORDING_METADATA_EDIT = "recording_metadata_edit";
    private static final String ANALYTICS_EVENT_RECORDING_AUDIO_CROP = "recording_audio_crop";
    private static final String ANALYTICS_EVENT_RECORDING_PLAYBACK_STARTED = "recording_playback_started";
    private static final String ANALYTICS_EVENT_RECORDING_PLAYBACK_COMPLETED = "recording_playback_completed";

    private static final String ANALYTICS_EVENT_REQUEST_PERMISSION_RESULT = "request_permission_result";

    private static final String ANALYTICS_EVENT_LOGIN = "login";
    private static final String ANALYTICS_EVENT_LOGOUT = "logout";

    private static final String ANALYTICS_EVENT_EXTERNAL_ALBUM_SHARE_OPENED = "external_album_shared_opened";

    private static final String ANALYTICS_EVENT_ALBUM_CREATED = "album_created";
    private static final String ANALYTICS_EVENT_ALBUM_OPENED = "album_opened";
    private static final String ANALYTICS_EVENT_ALBUM_COMMENTS_OPENED = "album_comments_opened";
    private static final String ANALYTICS_EVENT_ALBUM_DELETED = "album_deleted";
    private static final String ANALYTICS_EVENT_ALBUM_SHARED_SETTINGS_CHANGED = "album_shared_settings_changed";
    private static final String ANALYTICS_EVENT_ALBUM_JOINED = "album_joined";
    private static final String ANALYTICS_EVENT_ALBUM_LEFT = "album_left";
    private static final String ANALYTICS_EVENT_ALBUM_METADATA_EDIT = "album_metadata_edit";
    private static final String ANALYTICS_EVENT_ALBUM_COMMENTED = "album_commented";
    private static final String ANALYTICS_EVENT_ALBUM_RECORDING_ADDED = "album_recording_added";
    private static final String ANALYTICS_EVENT_ALBUM_RECORDINGS_ADDED = "album_recordings_added";
    private static final String ANALYTICS_EVENT_ALBUM_RECORDING_REMOVED = "album_recording_removed";
    private static final String ANALYTICS_EVENT_ALBUM_SHARED_EXTERNAL = "album_shared_external";

    private static final String ANALYTICS_EVENT_ACTIVITY_CARD_INTERACTION = "activity_card_interaction";

    private static final String ANALYTICS_EVENT_EXTERNAL_SHARE_OPENED = "external_share_opened";

    private static final String ANALYTICS_EVENT_ERROR_RECORDING_SETTING = "error_recording_setting";

    private static final String ANALYTICS_EVENT_NOTIFICATION_RECEIVED = "notification_received";

    private static final String ANALYTICS_EVENT_RECORDING_LIKED = "recording_liked";
    private static final String ANALYTICS_EVENT_RECORDING_COMMENTED = "recording_commented";
    private static final String ANALYTICS_EVENT_RECORDING_FEED_OPENED = "recording_feed_opened";
    private static final String ANALYTICS_EVENT_RECORDING_NOTIFY_STATE = "recording_notify_state";

    private static final String ANALYTICS_EVENT_DARK_MODE_TOGGLED = "dark_mode_toggled";
    private static final String ANALYTICS_EVENT_USE_CASE_PICKED = "use_case_picked";

    private static final String ANALYTICS_EVENT_USER_RATING_SENT = "user_rating_sent";
    private static final String ANALYTICS_EVENT_FEEDBACK_COMPONENT_DISPLAYED = "feedback_component_displayed";

    private static final String ANALYTICS_EVENT_USER_SURVEY_OPENED = "user_survey_opened";
    private static final String ANALYTICS_EVENT_USER_SURVEY_COMPONENT_DISPLAYED = "user_survey_component_displayed";

    private static final String ANALYTICS_EVENT_EXPERIMENT_STARTED = "experiment_started";
    private static final String ANALYTICS_EVENT_CAMPAIGN_NEGATIVE_ACTION = "campaign_negative_action";

    private static final String ANALYTICS_EVENT_QUERY_SEARCHED = "query_searched";
    /**
     * Public, unlike most event names here, so other classes can refer to this event name
     * directly; logFeatureLimitHit also logs under it.
     */
    public static final String ANALYTICS_EVENT_FEATURE_LIMIT_HIT = "feature_limit_hit";
    private static final String ANALYTICS_EVENT_LIMIT_HIT = "limit_hit";

    private static final String ANALYTICS_EVENT_PUB_COLL_TAB_OPENED = "pubcoll_tab_opened";
    private static final String ANALYTICS_EVENT_PUB_COLL_DETAIL_PAGE_OPENED = "pubcoll_detailpage_opened";
    private static final String ANALYTICS_EVENT_PUB_COLL_SHARED = "pub_coll_shared";
    private static final String ANALYTICS_EVENT_PUB_COLL_RATED = "pub_coll_rated";
    private static final String ANALYTICS_EVENT_PUB_COLL_FEEDBACK_SENT = "pub_coll_feedback_sent";

    /**
     * Public so other classes can use the same event name; logPlaybackSpeedChanged below logs
     * under it.
     */
    public static final String ANALYTICS_EVENT_PLAYBACK_SPEED_CHANGED = "playback_speed_changed";

    /**
     * The billing, subscription and settings event names are public, so code outside this class
     * can refer to them; the matching log methods further down use the same constants.
     */
    public static final String ANALYTICS_EVENT_BILLING_RESPONSE_ERROR = "billing_response_error";
    public static final String ANALYTICS_EVENT_SUBSCRIPTION_PURCHASED = "subscription_purchased";
    public static final String ANALYTICS_EVENT_SUBSCRIPTION_PURCHASE_CANCELLED = "subscription_purchase_cancelled";
    public static final String ANALYTICS_EVENT_SUBSCRIPTION_VERIFICATION_APPLIED = "subscription_verification_applied";
    public static final String ANALYTICS_EVENT_SUBSCRIPTION_VERIFICATION_RESULT = "subscription_verification_result";
    public static final String ANALYTICS_EVENT_SUBSCRIPTION_PURCHASE_ERROR = "subscription_purchase_error";
    public static final String ANALYTICS_EVENT_SUBSCRIPTION_RESTORE_STARTED = "subscription_restore_started";
    public static final String ANALYTICS_EVENT_SUBSCRIPTION_RESTORE_RESULT = "subscription_restore_result";

    public static final String ANALYTICS_EVENT_USER_SETTINGS_UPDATED = "user_settings_updated";
    public static final String ANALYTICS_EVENT_USER_SETTINGS_UPDATE_FAILED = "user_settings_updat_failed";

    private static final String ANALYTICS_EVENT_RECORDING_STARRED_UPDATED = "recording_starred_updated";

    private static final String ANALYTICS_EVENT_SYNC_STATE = "sync_state";
    private static final String ANALYTICS_EVENT_SYNC_STATE_CHANGED = "sync_state_changed";

    private static final String ANALYTICS_EVENT_UREF_CALLED = "uref_called";
    private static final String ANALYTICS_EVENT_UREF_GENERATED = "uref_generated";
    private static final String ANALYTICS_EVENT_UREF_LINK_OPENED = "uref_link_opened";
    private static final String ANALYTICS_EVENT_UREF_SHARED_EXTERNAL = "uref_shared_external";
    private static final String ANALYTICS_EVENT_UREF_SHARED_COPY = "uref_shared_copy";
    private static final String ANALYTICS_EVENT_UREF_SIGNUP = "uref_signup";

    private static final String ANALYTICS_EVENT_SOCIAL_MEDIA_PAGE_OPENED = "social_media_page_opened";

    /**
     * These three are event names even though they lack the EVENT infix; the key moment log
     * methods pass them straight to logEvent.
     */
    private static final String ANALYTICS_KEY_MOMENT_ADDED = "key_moment_added";
    private static final String ANALYTICS_KEY_MOMENT_EDITED = "key_moment_edited";
    private static final String ANALYTICS_KEY_MOMENT_DELETED = "key_moment_deleted";
    private static final String ANALYTICS_EVENT_ONBOARDING_CARD_DISPLAYED = "onboarding_card_displayed";
    private static final String ANALYTICS_EVENT_ONBOARDING_CLICKED = "onboarding_clicked";
    private static final String ANALYTICS_EVENT_ONBOARDING_EXIT = "onboarding_exit";

    /**
     * Analytics parameters
     */
    private static final String ANALYTICS_PROPERTY_RECORDING_ID = "recording_id";
    /**
     * Parameter keys placed in each event's Bundle. Several events reuse the same key, such as
     * recording_id, which lets reports line up the same field across different events.
     */
    private static final String ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS = "recording_length_seconds";
    private static final String ANALYTICS_PROPERTY_RECORDING_ENCODING_BITRATE = "recording_encoding_bitrate";
    private static final String ANALYTICS_PROPERTY_RECORDING_ENCODING_LABEL = "recording_encoding_label";
    /**
     * Holds the same string as ANALYTICS_PROPERTY_RECORDING_PLAYBACK_INITIATING_ACTION, so
     * playback events and other events fill one shared initiating_action parameter.
     */
    public static final String ANALYTICS_PROPERTY_INITIATING_ACTION = "initiating_action";
    /**
     * The error, product ID and speed keys are camelCase or short names that differ in style from
     * the other keys, and they are public; changing their text changes the parameter names sent
     * with the subscription events.
     */
    public static final String ANALYTICS_PROPERTY_ERROR_CODE = "errorCode";
    public static final String ANALYTICS_PROPERTY_ERROR_MESSAGE = "errorMessage";
    public static final String ANALYTICS_PROPERTY_PRODUCT_ID = "productId";
    private static final String ANALYTICS_PROPERTY_BITRATE_DESIRED = "bitrate_desired";
    private static final String ANALYTICS_PROPERTY_BITRATE_ACTUAL = "bitrate_actual";
    private static final String ANALYTICS_PROPERTY_SAMPLINGRATE_DESIRED = "samplingrate_desired";
    private static final String ANALYTICS_PROPERTY_SAMPLINGRATE_ACTUAL = "samplingrate_actual";

    private static final String ANALYTICS_PROPERTY_OWN_USER_ID = "own_user_id";
    private static final String ANALYTICS_PROPERTY_OWNER_ID = "owner_id";
    private static final String ANALYTICS_PROPERTY_RECORDING_OWNER_ID = "recording_owner_id";
    private static final String ANALYTICS_PROPERTY_SOURCE = "source";

    private static final String ANALYTICS_PROPERTY_ACTION = "action";

    private static final String ANALYTICS_PROPERTY_AUTH_PROVIDER = "auth_provider";

    private static final String ANALYTICS_PROPERTY_PREDEFINED_USE_CASE = "predefined_use_case";
    private static final String ANALYTICS_PROPERTY_SELECTED_USE_CASE_POSITION = "selected_use_case_position";
    private static final String ANALYTICS_PROPERTY_SKIPPED_USE_CASE = "skipped_use_case";
    private static final String ANALYTICS_PROPERTY_CUSTOM_USE_CASE = "custom_use_case";

    private static final String ANALYTICS_PROPERTY_INITIATED_DURING = "initiated_during";

    private static final String ANALYTICS_PROPERTY_NOTIFICATION_SENT_TIMESTAMP = "notification_sent_at";
    private static final String ANALYTICS_PROPERTY_NOTIFICATION_SENT_DELTA = "notification_sent_delta";
    private static final String ANALYTICS_PROPERTY_NOTIFICATION_ACTIVITY_TYPE = "activity_type";

    private static final String ANALYTICS_PROPERTY_COMMENT = "comment";

    private static final String ANALYTICS_PROPERTY_MUTE_STATE = "mute_state";

    private static final String ANALYTICS_PROPERTY_PARENT_RECORDING_ID = "parent_recording_id";

    private static final String ANALYTICS_PROPERTY_START_TIME = "start_time_millis";
    private static final String ANALYTICS_PROPERTY_END_TIME = "end_time_millis";
    private static final String ANALYTICS_PROPERTY_PARENT_RECORDING_LENGTH_SECONDS = "parent_recording_length_seconds";

    private static final String ANALYTICS_PROPERTY_RECORDING_DATE = "recording_date";

    /**
     * Same key text as ANALYTICS_PROPERTY_INITIATING_ACTION; the playback-started methods write it
     * through this name.
     */
    private static final String ANALYTICS_PROPERTY_RECORDING_PLAYBACK_INITIATING_ACTION = "initiating_action";
    /**
     * Used as a parameter value, not a key: the playback-started methods set initiating_action to
     * "user" through it.
     */
    private static final String ANALYTICS_PROPERTY_RECORDING_PLAYBACK_TRIGGERED_BY_USER = "user";
    private static final String ANALYTICS_PROPERTY_PLAYBACK_SESSION_CONTEXT = "playback_session_context";
    private static final String ANALYTICS_PROPERTY_PLAYBACK_SESSION_ID = "playback_session_id";
    private static final String ANALYTICS_PROPERTY_PREVIOUS_PLAYBACK_SESSION_ID = "prev_playback_session_id";
    private static final String ANALYTICS_PROPERTY_PREVIOUS_RECORDING_ID = "previous_recording_id";

    private static final String ANALYTICS_PROPERTY_EXPERIMENT_NAME = "experiment_name";
    private static final String ANALYTICS_PROPERTY_CAMPAIGN_VARIANT = "campaign_variant";

    private static final String ANALYTICS_PROPERTY_QUERY = "query";
    /**
     * Key under which logQuerySearched stores the content type that was searched.
     */
    private static final String ANALYTICS_CONTENT_TYPE = "content_type";
    private static final String ANALYTICS_PROPERTY_LIMIT_TYPE = "limit_type";
    public static final String ANALYTICS_PROPERTY_SPEED = "speed";
    private static final String ANALYTICS_PROPERTY_INITIATING_PLACE = "initiating_place";
    private static final String ANALYTICS_PROPERTY_RATING = "rating";
    private static final String ANALYTICS_PROPERTY_FEEDBACK = "feedback";
    private static final String ANALYTICS_PROPERTY_SHARE_APP = "share_app";
    private static final String ANALYTICS_PROPERTY_RATE_ON_GOOGLE_PLAY = "rate_on_google_play";
    private static final String ANALYTICS_PROPERTY_LIMIT_VALUE = "limit_value";
    private static final String ANALYTICS_PROPERTY_ATTEMPTED_VALUE = "attempted_value";

    private static final String ANALYTICS_PROPERTY_RECORDING_INDEX = "recording_index";
    private static final String ANALYTICS_PROPERTY_ONBOARDING_ID = "onboarding_id";
    private static final String ANALYTICS_PROPERTY_TYPE = "type";
    private static final String ANALYTICS_PROPERTY_STATE = "state";
    private static final String ANALYTICS_PROPERTY_CHECKED_PAGES = "checked_pages";
    private static final String ANALYTICS_PROPERTY_TOTAL_PAGES = "total_pages";
    private static final String ANALYTICS_PROPERTY_TOTAL_TIME_SECONDS = "total_time_seconds";
    private static final String ANALYTICS_PROPERTY_COLLECTION_ID = "collection_id";
    private static final String ANALYTICS_PROPERTY_PUBLIC_COLLECTION_ID = "public_collection_id";
    private static final String ANALYTICS_PROPERTY_NUMBER_OF_COLLECTIONS = "number_of_collections";
    private static final String ANALYTICS_PROPERTY_NUMBER_OF_RECORDINGS = "number_of_recordings";
    private static final String ANALYTICS_PROPERTY_TOTAL_KEY_MOMENT_COUNT = "total_key_moment_count";
    private static final String ANALYTICS_PROPERTY_KEY_MOMENT_TIMESTAMP = "key_moment_timestamp";
    private static final String ANALYTICS_PROPERTY_KEY_MOMENT_ID = "key_moment_id";

    private static final String ANALYTICS_PROPERTY_COMMENT_ID = "comment_id";
    private static final String ANALYTICS_PROPERTY_RECORDING_COUNT = "recording_count";
    private static final String ANALYTICS_PROPERTY_COMMENT_COUNT = "comment_count";
    private static final String ANALYTICS_PROPERTY_MEMBER_COUNT = "member_count";
    private static final String ANALYTICS_PROPERTY_IS_SHARED = "is_shared";
    private static final String ANALYTICS_PROPERTY_ALBUM_ID = "album_id";
    private static final String ANALYTICS_PROPERTY_CHANGED_RECORDING_COUNT = "changed_recording_count";

    private static final String ANALYTICS_PROPERTY_SHARE_EVENT_ID = "share_event_id";

    private static final String ANALYTICS_PROPERTY_OUTBOUND_CHANNEL_ID = "outbound_channel_id";
    private static final String ANALYTICS_PROPERTY_IS_ENABLED = "is_enabled";

    private static final String ANALYTICS_PROPERTY_PLATFORM = "platform";

    private static final String ANALYTICS_PROPERTY_IS_SUCCESSFUL = "is_successful";

    private static final String ANALYTICS_PROPERTY_IS_STARRED = "is_starred";
    private static final String ANALYTICS_PROPERTY_AVAILABLE_SYNC_MINUTES = "available_sync_minutes";
    /**
     * The constant name says TOTAL_MINUTES, but the key sent is available_total_minutes; the sync
     * state events use it next to available_sync_minutes.
     */
    private static final String ANALYTICS_PROPERTY_TOTAL_MINUTES = "available_total_minutes";
    private static final String ANALYTICS_PROPERTY_SUBSCRIPTION_TIER = "subscription_tier";
    private static final String ANALYTICS_PROPERTY_REFERRAL_CODE = "referral_code";
    private static final String ANALYTICS_PROPERTY_ITEM_COUNT = "item_count";

    /**
     * Analytics values
     */
    public static final String ANALYTICS_VALUE_ANDROID = "android";

    /**
     * Public values that name where an action started; other classes can pass them as an
     * initiating action or type argument.
     */
    public static final String ANALYTICS_VALUE_QUICK_SETTINGS_TILE = "quick_settings_tile";
    public static final String ANALYTICS_VALUE_RECORDING_BUTTON = "recording_button";
    public static final String ANALYTICS_VALUE_APP_WIDGET = "app_widget";

    /**
     * Public limit-type values that callers can pass as the limitType argument of the limit-hit
     * methods.
     */
    public static final String ANALYTICS_VALUE_LIMIT_MAX_SYNCABLE_MINUTES = "max_syncable_minutes";
    public static final String ANALYTICS_VALUE_LIMIT_MAX_ALBUM_COUNT = "max_album_count";

    /**
     * ISO 8601 formatter with milliseconds and offset; logNotificationReceived uses it to turn the
     * sent timestamp into a string parameter.
     */
    private static final DateTimeFormatter ISO_FORMATTER = ISODateTimeFormat.dateTime();
    /**
     * Turns a recording's DateTime into a year-month-day string in the recording_date parameter,
     * leaving out the time of day so values group by calendar day.
     */
    private static final DateTimeFormatter yearMonthDayFmt = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Created in init; every log method calls logEvent on it, so it must not be used before init
     * has run.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Lazily created by getInstance. init calls setUser through this field, so init works on this
     * same singleton.
     */
    private static AnalyticsHandler mInstance = null;

    /**
     * Context stored by init and used only to obtain the FirebaseAnalytics instance.
     */
    private Context mContext;

    /**
     * Playback state shared by both logRecordingPlaybackStarted overloads and
     * logRecordingPlaybackCompleted. Each start event reports the current values as previous_*
     * parameters and then replaces them; both stay null until the first start.
     */
    private String mCurrentPlaybackSessionId = null;
    private String mCurrentRecordingId = null;

    /**
     * Protected, so instances are meant to come from getInstance rather than from direct
     * construction elsewhere.
     */
    protected AnalyticsHandler() {}

    /**
     * Synchronized, so that concurrent first calls create only one instance; later calls return
     * the stored instance.
     */
    public static synchronized AnalyticsHandler getInstance() {
        if (mInstance == null) {
            mInstance = new AnalyticsHandler();
        }
        return mInstance;
    }

    /**
     * Returns the ID set by the latest playback-started call, or null if no playback has been
     * logged since the instance was created.
     */
    public String getCurrentRecordingId() {
        return mCurrentRecordingId;
    }

    /**
     * Must run before any log method. It stores the context, creates the FirebaseAnalytics client
     * and applies the user currently signed in through DataHandler, so events logged after startup
     * carry that user ID.
     */
    public void init(Context context) {
        mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        // If no user is signed in yet, setUser does nothing and the user ID is applied later by
        // onUserChange.
        mInstance.setUser(DataHandler.getInstance().getFirebaseUser());
    }

    /**
     * Sets the analytics user ID to the Firebase UID and logs that UID at warning level. A null
     * user is ignored, so a user ID set earlier stays in place.
     */
    private void setUser(FirebaseUser user) {
        if (user != null) {
            String uid = user.getUid();
            Log.w("DEBUG", "setting analytics user ID to: " + uid);
            mFirebaseAnalytics.setUserId(uid);
        }
    }

    /**
     * Auth listener callback that wraps setUser in a Task, so the auth handler gets a Task it can
     * wait on; the Task's result is null.
     */
    @Override public Task<Void> onUserChange(FirebaseUser user) {
        return Tasks.call(new Callable<Void>() {
            @Override public Void call() throws Exception {
                setUser(user);
                return null;
            }
        });
    }

    /**
     * Nothing to do before sign-out, so this returns an already completed Task with a null result.
     */
    @Override public Task<Void> beforeUserSignOut(FirebaseUser user) {
        return Tasks.forResult(null);
    }

    /**
     * Logs the login event with the user ID and auth provider, then adds use case details by
     * priority: a predefined use case wins over a custom one, and a custom one wins over the
     * skipped flag. For example, useCase empty, customUseCase "podcasts" and position 3 give
     * custom_use_case "podcasts" and selected_use_case_position 3. The subscription tier is added
     * only when it is not empty.
     */
    public void logLogin(@NonNull String ownUserId, @NonNull String authProvider,
                         String useCase, String customUseCase, int skipped, int selectedUseCasePosition,
                         String subscriptionTier) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_OWN_USER_ID, ownUserId);
        contentData.putString(ANALYTICS_PROPERTY_AUTH_PROVIDER, authProvider);

        // Send information about use case, skipping or a custom use case
        if (!TextUtils.isEmpty(useCase)) {
            contentData.putString(ANALYTICS_PROPERTY_PREDEFINED_USE_CASE, useCase);
            contentData.putInt(ANALYTICS_PROPERTY_SELECTED_USE_CASE_POSITION, selectedUseCasePosition);
        } else if (!TextUtils.isEmpty(customUseCase)) {
            contentData.putString(ANALYTICS_PROPERTY_CUSTOM_USE_CASE, customUseCase);
            contentData.putInt(ANALYTICS_PROPERTY_SELECTED_USE_CASE_POSITION, selectedUseCasePosition);
        } else if (skipped == 1) {
            contentData.putInt(ANALYTICS_PROPERTY_SKIPPED_USE_CASE, skipped);
            contentData.putInt(ANALYTICS_PROPERTY_SELECTED_USE_CASE_POSITION, -1);
        }

        // An empty or null tier is left out instead of being sent as an empty string.
        if (!TextUtils.isEmpty(subscriptionTier)) {
            contentData.putString(ANALYTICS_PROPERTY_SUBSCRIPTION_TIER, subscriptionTier);
        }

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_LOGIN, contentData);
    }

    /**
     * Sends the same user ID and auth provider keys as the login event, so login and logout can be
     * matched per user.
     */
    public void logLogout(@NonNull String ownUserId, @NonNull String authProvider) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_OWN_USER_ID, ownUserId);
        contentData.putString(ANALYTICS_PROPERTY_AUTH_PROVIDER, authProvider);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_LOGOUT, contentData);
    }

    /**
     * Flattens parallel permission and result arrays into numbered keys, e.g. two permissions give
     * permission_0, grant_result_0, permission_1, grant_result_1. Any exception while building or
     * logging the Bundle is reported to Crashlytics and no event is logged.
     */
    public void logRequestPermissionResult(@NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        try {
            final Bundle contentData = new Bundle();
            int i = 0;
            for (String permission : permissions) {
                // The loop variable is not used; the counter i indexes both arrays, so
                // grantResults needs at least as many entries as permissions, or the index throws
                // and the catch below handles it.
                contentData.putString("permission_" + i, permissions[i]);
                contentData.putInt("grant_result_" + i, grantResults[i]);

                i += 1;
            }

            mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_REQUEST_PERMISSION_RESULT, contentData);
        } catch (Exception e) {
            // Recording the exception keeps a mismatched or failing permission result from
            // crashing the caller; the analytics event for that call is lost.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Uses the same priority as logLogin: predefined use case, then custom use case, then a
     * skipped value of 1 with position -1. If none applies, the event is still logged, with an
     * empty Bundle.
     */
    public void logUseCasePicked(String useCase, String customUseCase, int skipped,
                                 int selectedUseCasePosition) {
        final Bundle contentData = new Bundle();

        // Add selected use cases, custom use case or skip flag for empty values
        if (!TextUtils.isEmpty(useCase)) {
            contentData.putString(ANALYTICS_PROPERTY_PREDEFINED_USE_CASE, useCase);
            contentData.putInt(ANALYTICS_PROPERTY_SELECTED_USE_CASE_POSITION, selectedUseCasePosition);
        } else if (!TextUtils.isEmpty(customUseCase)) {
            contentData.putString(ANALYTICS_PROPERTY_CUSTOM_USE_CASE, customUseCase);
            contentData.putInt(ANALYTICS_PROPERTY_SELECTED_USE_CASE_POSITION, selectedUseCasePosition);
        } else if (skipped == 1) {
            contentData.putInt(ANALYTICS_PROPERTY_SKIPPED_USE_CASE, skipped);
            contentData.putInt(ANALYTICS_PROPERTY_SELECTED_USE_CASE_POSITION, -1);
        }

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_USE_CASE_PICKED, contentData);
    }

    /**
     * Logs a new recording with its length, bitrate, a quality label derived from the bitrate and
     * the action that started it.
     */
    public void logRecordingCreated(@NonNull String recordingId, int durationSeconds,
                                    int bitrate, @NonNull String initiatingAction) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, durationSeconds);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_ENCODING_BITRATE, bitrate);
        // The label comes from getRecordingQualityName, e.g. 128000 gives "normal" and 160000
        // gives "unknown".
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ENCODING_LABEL, getRecordingQualityName(bitrate));
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_ACTION, initiatingAction);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_CREATED, contentData);
    }

    /**
     * Overload that also reports the desired and actual bitrate and sampling rate, so the event
     * shows when the recorder did not get the settings it asked for; it logs the same event name
     * as the shorter overload.
     */
    public void logRecordingCreated(String recordingID, int durationSeconds, int bitrateUsed,
                                    String recordingType, int bitrateDesired,
                                    int bitrateActual, int samplingRateDesired, int samplingRateActual) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingID);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, durationSeconds);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_ENCODING_BITRATE, bitrateUsed);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ENCODING_LABEL, getRecordingQualityName(bitrateUsed));
        // recordingType is stored under the initiating_action key, the same key the shorter
        // overload uses for initiatingAction.
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_ACTION, recordingType);
        contentData.putInt(ANALYTICS_PROPERTY_BITRATE_DESIRED, bitrateDesired);
        contentData.putInt(ANALYTICS_PROPERTY_BITRATE_ACTUAL, bitrateActual);
        contentData.putInt(ANALYTICS_PROPERTY_SAMPLINGRATE_DESIRED, samplingRateDesired);
        contentData.putInt(ANALYTICS_PROPERTY_SAMPLINGRATE_ACTUAL, samplingRateActual);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_CREATED, contentData);
    }

    /**
     * Logs only the recording ID and its length in seconds.
     */
    public void logRecordingDeleted(@NonNull String recordingId, int durationSeconds) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, durationSeconds);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_DELETED, contentData);
    }

    /**
     * Converts the model's duration to whole seconds by dividing by 1000 and cutting off the rest,
     * e.g. 65432 gives 65.
     */
    public void logRecordingSharedExternallyHelper(Recording_Model model, String outboundChannelId, String shareEventId) {
        try {
            logRecordingSharedExternally(model.uuid, (int)(model.duration / 1000),
                    outboundChannelId, shareEventId);
        } catch (Exception e) {
            // Any exception, such as a null model, still produces a share event, with an empty
            // recording ID and a length of -1, so the share itself is counted even without
            // recording details.
            logRecordingSharedExternally("", -1, outboundChannelId, shareEventId);
        }
    }

    /**
     * Same seconds conversion as the shared helper, but with no exception handling, so a null
     * model throws to the caller.
     */
    public void logRecordingSentHelper(Recording_Model model, String outboundChannelId) {
        logRecordingSent(model.uuid, (int)(model.duration / 1000), outboundChannelId);
    }

    /**
     * Private; callers go through logRecordingSharedExternallyHelper, which works out the ID and
     * seconds from the model.
     */
    private void logRecordingSharedExternally(@NonNull String recordingId,
                                              int durationSeconds, @NonNull String outboundChannelId,
                                              @NonNull String shareEventId) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, durationSeconds);
        contentData.putString(ANALYTICS_PROPERTY_OUTBOUND_CHANNEL_ID, outboundChannelId);
        contentData.putString(ANALYTICS_PROPERTY_SHARE_EVENT_ID, shareEventId);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_SHARED_EXTERNAL, contentData);
    }

    /**
     * Private; reached through logRecordingSentHelper. Logs under the recording_sent_external
     * event with the outbound channel but no share event ID.
     */
    private void logRecordingSent(@NonNull String recordingId, int durationSeconds, @NonNull String outboundChannelId) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, durationSeconds);
        contentData.putString(ANALYTICS_PROPERTY_OUTBOUND_CHANNEL_ID, outboundChannelId);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_SENT_EXTERNAL, contentData);
    }

    /**
     * Logs which metadata fields changed and their old and/or new values. Keys are built from the
     * enum names, so the number of parameters depends on how many entries the two maps hold; an
     * empty map adds nothing.
     */
    public void logRecordingMetadataEdit(@NonNull Recording_Model recording,
                                         Map<RecordingField, ChangeType> changes, Map<RecordingValue, String> values) {

        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recording.uuid);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS,
                (int)(recording.duration / 1000));

        // Add metadata change fields and their values
        for (Map.Entry<RecordingField, ChangeType> entry : changes.entrySet()) {
            // Each change becomes an int key such as field_geotag_name for PLACE, with -1, 0 or 1
            // from ChangeType.representation.
            contentData.putInt("field_" + entry.getKey().name, entry.getValue().representation);
        }

        // Add field values. Values can be old, new or both
        for (Map.Entry<RecordingValue, String> entry : values.entrySet()) {
            // Each value becomes a string key such as value_old_title for OLD_TITLE; the caller
            // decides which old and new values to include.
            contentData.putString("value_" + entry.getKey().name, entry.getValue());
        }

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_METADATA_EDIT, contentData);
    }

    /**
     * model is the new cropped Recording and recording is the one it was cut from: the crop's ID
     * goes under recording_id and the source's under parent_recording_id. Start and end are sent
     * in milliseconds, and both lengths in whole seconds.
     */
    public void logRecordingAudioCrop(Recording model, Recording_Model recording,
                                      long startTimeMillis, long endTimeMillis) {

        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, model.uuid);
        contentData.putString(ANALYTICS_PROPERTY_PARENT_RECORDING_ID, recording.uuid);
        contentData.putLong(ANALYTICS_PROPERTY_START_TIME, startTimeMillis);
        contentData.putLong(ANALYTICS_PROPERTY_END_TIME, endTimeMillis);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, (int)(model.duration / 1000));
        contentData.putInt(ANALYTICS_PROPERTY_PARENT_RECORDING_LENGTH_SECONDS, (int)(recording.duration / 1000));

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_AUDIO_CROP, contentData);
    }

    /**
     * Logs a playback start for a local recording model, linking it to the playback that came
     * before it, then makes this recording and session the current ones for the next start or
     * completion event.
     */
    public void logRecordingPlaybackStarted(Recording_Model recording, String ownUserID,
                                            String recordingOwnerUserID, String playbackSessionId,
                                            String initiationContext, String albumId) {

        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recording.uuid);
        contentData.putString(ANALYTICS_PROPERTY_PLAYBACK_SESSION_ID, playbackSessionId);
        contentData.putString(ANALYTICS_PROPERTY_PLAYBACK_SESSION_CONTEXT, initiationContext);
        // These hold the previous start's values because the fields are updated only after
        // logEvent below; on the first playback both are null.
        contentData.putString(ANALYTICS_PROPERTY_PREVIOUS_RECORDING_ID, mCurrentRecordingId);
        contentData.putString(ANALYTICS_PROPERTY_PREVIOUS_PLAYBACK_SESSION_ID, mCurrentPlaybackSessionId);
        contentData.putString(ANALYTICS_PROPERTY_OWN_USER_ID, ownUserID);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_OWNER_ID, recordingOwnerUserID);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, (int)(recording.duration / 1000));
        // Every event from this method reports initiating_action as "user".
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_PLAYBACK_INITIATING_ACTION, ANALYTICS_PROPERTY_RECORDING_PLAYBACK_TRIGGERED_BY_USER);
        // Only the calendar day of the recording is sent, formatted as yyyy-MM-dd.
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_DATE, recording.dateTime.toString(yearMonthDayFmt));

        // The album ID is added only when the playback started inside an album.
        if (!TextUtils.isEmpty(albumId)) {
            contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        }

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_PLAYBACK_STARTED, contentData);

        // Updating after logEvent keeps the previous_* parameters of this event pointing at the
        // prior playback; logRecordingPlaybackCompleted then reports these values.
        mCurrentRecordingId = recording.uuid;
        mCurrentPlaybackSessionId = playbackSessionId;
    }

    /**
     * Same as the overload above for a shared recording; the owner ID comes from the shared model
     * itself instead of an argument.
     */
    public void logRecordingPlaybackStarted(SharedRecording_Model recording, String ownUserID,
                                            String playbackSessionId,
                                            String initiationContext, String albumId) {

        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recording.uuid);
        contentData.putString(ANALYTICS_PROPERTY_PLAYBACK_SESSION_ID, playbackSessionId);
        contentData.putString(ANALYTICS_PROPERTY_PLAYBACK_SESSION_CONTEXT, initiationContext);
        contentData.putString(ANALYTICS_PROPERTY_PREVIOUS_RECORDING_ID, mCurrentRecordingId);
        contentData.putString(ANALYTICS_PROPERTY_PREVIOUS_PLAYBACK_SESSION_ID, mCurrentPlaybackSessionId);
        contentData.putString(ANALYTICS_PROPERTY_OWN_USER_ID, ownUserID);
        // Taken from the shared recording, whereas the local overload gets the owner ID from the
        // caller.
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_OWNER_ID, recording.ownerId);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, (int)(recording.duration / 1000));
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_PLAYBACK_INITIATING_ACTION, ANALYTICS_PROPERTY_RECORDING_PLAYBACK_TRIGGERED_BY_USER);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_DATE, recording.dateTime.toString(yearMonthDayFmt));

        if (!TextUtils.isEmpty(albumId)) {
            contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        }

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_PLAYBACK_STARTED, contentData);

        // Shares the playback state with the other overload, so a completion event reports
        // whichever of the two ran last.
        mCurrentRecordingId = recording.uuid;
        mCurrentPlaybackSessionId = playbackSessionId;
    }

    /**
     * Logs completion of the playback that the latest playback-started call recorded, using the
     * stored recording and session IDs instead of arguments. If no start was logged, both IDs are
     * null.
     */
    public void logRecordingPlaybackCompleted(String publicCollectionId) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, mCurrentRecordingId);
        contentData.putString(ANALYTICS_PROPERTY_PLAYBACK_SESSION_ID, mCurrentPlaybackSessionId);

        if (!TextUtils.isEmpty(mCurrentRecordingId)) {
            // The length is looked up in DataHandler's recording models; if the current recording
            // is not found there, the event is sent without recording_length_seconds.
            if (DataHandler.getInstance().getRecordingModels().get(mCurrentRecordingId) != null) {
                contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS,
                        (int)(DataHandler.getInstance().getRecordingModels().get(mCurrentRecordingId).duration / 1000));
            }
        }

        // Only add public collection ID if one is defined
        if (!TextUtils.isEmpty(publicCollectionId)) {
            contentData.putString(ANALYTICS_PROPERTY_PUBLIC_COLLECTION_ID, publicCollectionId);
        }

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_PLAYBACK_COMPLETED, contentData);
    }

    /**
     * Logs that an externally shared recording was opened, tagged with source android and the
     * share event ID, which ties it to the matching share event.
     */
    public void logExternalShareOpened(@NonNull String ownUserId, @NonNull String recordingId,
                                       @NonNull String recordingOwnerId,
                                       @NonNull String shareEventId) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_OWN_USER_ID, ownUserId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_OWNER_ID, recordingOwnerId);
        contentData.putString(ANALYTICS_PROPERTY_SOURCE, ANALYTICS_VALUE_ANDROID);
        contentData.putString(ANALYTICS_PROPERTY_SHARE_EVENT_ID, shareEventId);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_EXTERNAL_SHARE_OPENED, contentData);
    }

    /**
     * Sends the album parameter set that the album events below also use, plus the share event ID
     * that links the open to the matching share.
     */
    public void logExternalAlbumShareOpened(String albumId, String ownerId,
                                            boolean is_shared, int recordingCount, int commentCount,
                                            int memberCount, String shareEventId) {
        final Bundle contentData = new Bundle();

        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, is_shared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordingCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);
        contentData.putString(ANALYTICS_PROPERTY_SHARE_EVENT_ID, shareEventId);


        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_EXTERNAL_ALBUM_SHARE_OPENED, contentData);
    }

    /**
     * Records where the feedback component was shown, using the same initiating_place key that
     * logUserRatingSent uses.
     */
    public void logFeedbackComponentDisplayed(@NonNull String initiatingPlace) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_PLACE, initiatingPlace);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_FEEDBACK_COMPONENT_DISPLAYED, contentData);
    }

    /**
     * Logs a rating with optional free-text feedback, whether the user chose to share the app or
     * rate it on Google Play, and where the prompt appeared.
     */
    public void logUserRatingSent(@NonNull String ownUserId, int rating, String feedback,
                                  boolean shareApp, boolean rateGooglePlay, @NonNull String initiatingPlace) {

        final Bundle contentData = new Bundle();

        // Cap feedback message length to 100 characters
        String feedbackCapped = feedback;
        // Cuts feedback to its first 100 characters, e.g. a 250-character text keeps characters 0
        // to 99. That matches the 100-character limit Firebase Analytics puts on string parameter
        // values. Null or empty feedback is passed on unchanged.
        if (!TextUtils.isEmpty(feedback) && feedback.length() > 100) {
            feedbackCapped = feedback.substring(0, 100);
        }

        contentData.putString(ANALYTICS_PROPERTY_OWN_USER_ID, ownUserId);
        contentData.putInt(ANALYTICS_PROPERTY_RATING, rating);
        contentData.putString(ANALYTICS_PROPERTY_FEEDBACK, feedbackCapped);
        contentData.putBoolean(ANALYTICS_PROPERTY_SHARE_APP, shareApp);
        contentData.putBoolean(ANALYTICS_PROPERTY_RATE_ON_GOOGLE_PLAY, rateGooglePlay);
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_PLACE, initiatingPlace);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_USER_RATING_SENT, contentData);
    }

    /**
     * Events with no parameters are still logged with an empty Bundle; only the event name and its
     * count carry information.
     */
    public void logUserSurveyComponentDisplayed() {
        final Bundle contentData = new Bundle();
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_USER_SURVEY_COMPONENT_DISPLAYED, contentData);
    }

    public void logUserSurveyOpened() {
        final Bundle contentData = new Bundle();
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_USER_SURVEY_OPENED, contentData);
    }

/**
 * Public Collection Analytics events
 */

    public void logPubCollTabOpened(int numberOfCollections, @NonNull String initiatingAction) {
        // Logs how many public collections were available when the tab opened, together with what
        // opened it.
        final Bundle contentData = new Bundle();
        contentData.putInt(ANALYTICS_PROPERTY_NUMBER_OF_COLLECTIONS, numberOfCollections);
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_ACTION, initiatingAction);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_PUB_COLL_TAB_OPENED, contentData);
    }

    public void logPubCollCarouselScrolled() {
    }

    /**
     * Logs the opened collection and recording, along with the recording's position among the
     * collection's recordings and how many recordings there are.
     */
    public void logPubCollDetailPageOpened(@NonNull String collectionId,
                                           @NonNull String recordingId,
                                           @NonNull String initiatingAction,
                                           int numberOfRecordings,
                                           int recordingIndex) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_COLLECTION_ID, collectionId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_ACTION, initiatingAction);
        contentData.putInt(ANALYTICS_PROPERTY_NUMBER_OF_RECORDINGS, numberOfRecordings);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_INDEX, recordingIndex);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_PUB_COLL_DETAIL_PAGE_OPENED, contentData);
    }

    public void logPubCollDetailPageClosed() {
    }

    public void logPubCollDetailPageNavigated() {
    }


    /**
     * Uses the same recording_playback_started event as regular playback, told apart by the
     * public_collection_id parameter. It does not update the stored playback state, so it adds no
     * previous_* parameters.
     */
    public void logPubCollRecordingPlaybackStarted(@NonNull String publicCollectionId,
                                                   @NonNull String recordingId,
                                                   @NonNull int lengthSeconds) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_PUBLIC_COLLECTION_ID, publicCollectionId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, lengthSeconds);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_PLAYBACK_STARTED, contentData);
    }

    /**
     * Logs under the regular recording_playback_completed event with the collection ID and length
     * passed in, without reading or changing the stored playback state.
     */
    public void logPubCollRecordingPlaybackCompleted(@NonNull String publicCollectionId,
                                                     @NonNull String recordingId,
                                                     @NonNull int lengthSeconds) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_PUBLIC_COLLECTION_ID, publicCollectionId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_LENGTH_SECONDS, lengthSeconds);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_PLAYBACK_COMPLETED, contentData);
    }

    /**
     * Links the collection share to a channel and a share event ID, in the same form as the
     * recording share events.
     */
    public void logPubCollShared(@NonNull String publicCollectionId,
                                 @NonNull String recordingId,
                                 @NonNull String outboundChannelId,
                                 @NonNull String shareEventId) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_PUBLIC_COLLECTION_ID, publicCollectionId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_OUTBOUND_CHANNEL_ID, outboundChannelId);
        contentData.putString(ANALYTICS_PROPERTY_SHARE_EVENT_ID, shareEventId);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_PUB_COLL_SHARED, contentData);
    }

    /**
     * Logs only the rating value, without feedback text.
     */
    public void logPubCollRated(int rating) {
        final Bundle contentData = new Bundle();
        contentData.putInt(ANALYTICS_PROPERTY_RATING, rating);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_PUB_COLL_RATED, contentData);
    }

    public void logPubCollFeedbackSent(int rating, String feedback) {
        final Bundle contentData = new Bundle();
        contentData.putInt(ANALYTICS_PROPERTY_RATING, rating);
        String feedbackCapped = feedback;
        // Same 100-character cut as logUserRatingSent; null or empty feedback is passed on as is.
        if (!TextUtils.isEmpty(feedback) && feedback.length() > 100) {
            feedbackCapped = feedback.substring(0, 100);
        }
        contentData.putString(ANALYTICS_PROPERTY_FEEDBACK, feedbackCapped);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_PUB_COLL_FEEDBACK_SENT, contentData);
    }
/**
 * Activity View Analytics events
 */
    public void logKeyMomentAdded(@NonNull String keyMomentId,
                                  @NonNull String recordingId,
                                  @NonNull String recordingOwnerId,
                                  @NonNull int totalKeyMomentCount,
                                  @NonNull int keyMomentTimestamp,
                                  @NonNull String initiatedDuring,
                                  @NonNull String initiatingAction) {
        // Logs a new key moment with its position in the recording, the recording's total key
        // moment count and the context and action that created it.
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_KEY_MOMENT_ID, keyMomentId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_OWNER_ID, recordingOwnerId);
        contentData.putInt(ANALYTICS_PROPERTY_TOTAL_KEY_MOMENT_COUNT, totalKeyMomentCount);
        contentData.putInt(ANALYTICS_PROPERTY_KEY_MOMENT_TIMESTAMP, keyMomentTimestamp);
        contentData.putString(ANALYTICS_PROPERTY_INITIATED_DURING, initiatedDuring);
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_ACTION, initiatingAction);

        mFirebaseAnalytics.logEvent(ANALYTICS_KEY_MOMENT_ADDED, contentData);
    }

    public void logKeyMomentEdited(@NonNull String keyMomentId,
                                  @NonNull String recordingId,
                                  @NonNull String recordingOwnerId,
                                  @NonNull int totalKeyMomentCount,
                                  @NonNull int keyMomentTimestamp,
                                  @NonNull String oldKeyMomentNote,
                                  @NonNull String newKeyMomentNote) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_KEY_MOMENT_ID, keyMomentId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_OWNER_ID, recordingOwnerId);
        contentData.putInt(ANALYTICS_PROPERTY_TOTAL_KEY_MOMENT_COUNT, totalKeyMomentCount);
        contentData.putInt(ANALYTICS_PROPERTY_KEY_MOMENT_TIMESTAMP, keyMomentTimestamp);
        // Both the old and the new note are sent in full under literal keys rather than constants,
        // and no length cap is applied.
        contentData.putString("value_old_note", oldKeyMomentNote);
        contentData.putString("value_new_note", newKeyMomentNote);

        mFirebaseAnalytics.logEvent(ANALYTICS_KEY_MOMENT_EDITED, contentData);

    }
    public void logKeyMomentDeleted(@NonNull String keyMomentId,
                                  @NonNull String recordingId,
                                  @NonNull String recordingOwnerId,
                                  @NonNull int totalKeyMomentCount,
                                  @NonNull int keyMomentTimestamp,
                                  @NonNull String oldKeyMomentNote) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_KEY_MOMENT_ID, keyMomentId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_OWNER_ID, recordingOwnerId);
        contentData.putInt(ANALYTICS_PROPERTY_TOTAL_KEY_MOMENT_COUNT, totalKeyMomentCount);
        contentData.putInt(ANALYTICS_PROPERTY_KEY_MOMENT_TIMESTAMP, keyMomentTimestamp);
        // The deleted note is sent under value_note, a different key from the value_old_note that
        // the edit event uses.
        contentData.putString("value_note", oldKeyMomentNote);
        mFirebaseAnalytics.logEvent(ANALYTICS_KEY_MOMENT_DELETED, contentData);
    }

    /**
     * The like, comment, feed and notify-state events all set source to android, so platforms can
     * be told apart in the same event.
     */
    public void logRecordingLiked(@NonNull String recordingId) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_SOURCE, ANALYTICS_VALUE_ANDROID);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_LIKED, contentData);
    }

    /**
     * The comment text is sent in full, with no length cap.
     */
    public void logRecordingCommented(@NonNull String recordingId, @NonNull String comment) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_COMMENT, comment);
        contentData.putString(ANALYTICS_PROPERTY_SOURCE, ANALYTICS_VALUE_ANDROID);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_COMMENTED, contentData);
    }

    /**
     * Logs that the feed of a recording was opened and what action opened it.
     */
    public void logRecordingFeedOpened(@NonNull String recordingId,
                                       @NonNull String initiatingAction) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_ACTION, initiatingAction);
        contentData.putString(ANALYTICS_PROPERTY_SOURCE, ANALYTICS_VALUE_ANDROID);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_FEED_OPENED, contentData);
    }

    /**
     * muteState is passed through as a string under mute_state.
     */
    public void logRecordingNotifyState(@NonNull String recordingId, @NonNull String muteState) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_MUTE_STATE, muteState);
        contentData.putString(ANALYTICS_PROPERTY_SOURCE, ANALYTICS_VALUE_ANDROID);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_NOTIFY_STATE, contentData);
    }

    /**
     * Logs the notification type, the sent time as an ISO 8601 string and the whole seconds
     * between sending and now.
     */
    public void logNotificationReceived(@NonNull String activityType,
                                        @NonNull DateTime notificationSentTimeStamp) {

        // Compute the (rough) time difference between sending & receiving the notification
        final DateTime notificationReceivedTimeStamp = DateTime.now();
        // Seconds between the sent time and the device clock; sent 10:00:00 and received
        // 10:00:42.9 give 42. A sent time ahead of the device clock gives a negative value.
        final Seconds timeDifference = Seconds.secondsBetween(notificationSentTimeStamp, notificationReceivedTimeStamp);

        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_NOTIFICATION_ACTIVITY_TYPE, activityType);
        // Printed with milliseconds and offset, e.g. 2T10:00:00.000+01:00 form, so the raw sent
        // time is kept next to the computed delta.
        contentData.putString(ANALYTICS_PROPERTY_NOTIFICATION_SENT_TIMESTAMP, ISO_FORMATTER.print(notificationSentTimeStamp));
        contentData.putInt(ANALYTICS_PROPERTY_NOTIFICATION_SENT_DELTA, timeDifference.getSeconds());

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_NOTIFICATION_RECEIVED, contentData);
    }

    /**
     * Logs only the new album's ID; the counts are not known yet at creation.
     */
    public void logAlbumCreated(String albumId) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);


        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_CREATED, contentData);
    }

    /**
     * Sends the standard album parameter set: ID, owner, shared flag and counts of recordings,
     * comments and members. The other album events repeat this set so their parameters can be
     * compared directly.
     */
    public void logAlbumOpened(String albumId, String ownerId,
                               boolean is_shared, int recordingCount, int commentCount,
                               int memberCount) {
        final Bundle contentData = new Bundle();

        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, is_shared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordingCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);


        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_OPENED, contentData);
    }
    /**
     * Same parameter set as logAlbumOpened under the album_comments_opened event.
     */
    public void logAlbumCommentsOpened(String albumId, String ownerId,
                               boolean is_shared, int recordingCount, int commentCount,
                               int memberCount) {
        final Bundle contentData = new Bundle();

        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, is_shared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordingCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);


        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_COMMENTS_OPENED, contentData);
    }

    /**
     * Records the new shared state of the album.
     */
    public void logAlbumSharedSettingsChanged(String albumId, boolean is_shared) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, is_shared);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_SHARED_SETTINGS_CHANGED, contentData);
    }

    /**
     * Counts are passed in by the caller and describe the album as it was when the method was
     * called.
     */
    public void logAlbumDeleted(String albumId, String ownerId,
                                boolean is_shared, int recordingCount, int commentCount,
                                int memberCount) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, is_shared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordingCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_DELETED, contentData);
    }

    /**
     * Same album parameter set, logged when the user joins an album.
     */
    public void logAlbumJoined(String albumId, String ownerId,
                                boolean is_shared, int recordingCount, int commentCount,
                                int memberCount) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, is_shared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordingCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_JOINED, contentData);
    }

    /**
     * Same album parameter set, logged when the user leaves an album.
     */
    public void logAlbumLeft(String albumId, String ownerId,
                             boolean is_shared, int recordingCount, int commentCount,
                             int memberCount) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, is_shared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordingCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_LEFT, contentData);
    }

    public void logAlbumMetadataEdit(String albumId, String ownerId,
                                     boolean is_shared, int recordingCount, int commentCount,
                                     int memberCount, String oldTitle, String newTitle) {
        final Bundle contentData = new Bundle();

        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, is_shared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordingCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);

        // Old and new titles go under literal value_ keys, in the same form as the value_ keys of
        // the recording metadata event.
        contentData.putString("value_old_title", oldTitle);
        contentData.putString("value_new_title", newTitle);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_METADATA_EDIT, contentData);
    }

    /**
     * The comment ID and the full comment text are added to the standard album parameter set.
     */
    public void logAlbumCommented(String albumId, String ownerId,
                                  boolean is_shared, int recordingCount, int commentCount,
                                  int memberCount, String commentId, String comment) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, is_shared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordingCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);

        contentData.putString(ANALYTICS_PROPERTY_COMMENT_ID, commentId);
        contentData.putString(ANALYTICS_PROPERTY_COMMENT, comment);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_COMMENTED, contentData);
    }

    /**
     * The album owner's ID is sent under owner_id, while recording_id names the added recording.
     */
    public void logAlbumRecordingAdded(String recordingId, String albumId, String albumOwnerId,
                                     boolean isShared) {

        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, albumOwnerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, isShared);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_RECORDING_ADDED, contentData);
    }

    /**
     * addCount is sent as changed_recording_count, next to the album's recording count.
     */
    public void logAlbumRecordingsAdded(String albumId, String ownerId, boolean isShared, int recordCount,
                                        int commentCount, int memberCount, int addCount) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, isShared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);
        contentData.putInt(ANALYTICS_PROPERTY_CHANGED_RECORDING_COUNT, addCount);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_RECORDINGS_ADDED, contentData);

    }

    /**
     * Adds the removed recording's ID to the standard album parameter set.
     */
    public void logAlbumRecordingRemoved(String albumId, String ownerId, boolean isShared, int recordCount,
                                        int commentCount, int memberCount, String recordingId) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SHARED, isShared);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_RECORDING_REMOVED, contentData);
    }


    /**
     * Unlike the other album events, this one has no is_shared parameter.
     */
    public void logAlbumSharedExternally(String albumId, String ownerId, int recordCount,
                                        int commentCount, int memberCount) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_OWNER_ID, ownerId);
        contentData.putInt(ANALYTICS_PROPERTY_RECORDING_COUNT, recordCount);
        contentData.putInt(ANALYTICS_PROPERTY_COMMENT_COUNT, commentCount);
        contentData.putInt(ANALYTICS_PROPERTY_MEMBER_COUNT, memberCount);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ALBUM_SHARED_EXTERNAL, contentData);

    }

    /**
     * Logs an interaction with an activity card; type and action describe what was done and to
     * which card.
     */
    public void logActivityCardInteraction(String type, String albumId,
                                           String actionType, String commentId, String comment) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ALBUM_ID, albumId);
        contentData.putString(ANALYTICS_PROPERTY_TYPE, type);
        contentData.putString(ANALYTICS_PROPERTY_ACTION, actionType);

        // The comment ID and text are added only when the comment text is not empty, so a comment
        // ID without text is dropped.
        if (!TextUtils.isEmpty(comment)) {
            contentData.putString(ANALYTICS_PROPERTY_COMMENT_ID, commentId);
            contentData.putString(ANALYTICS_PROPERTY_COMMENT, comment);
        }

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ACTIVITY_CARD_INTERACTION, contentData);
    }

/**
 * Dark Mode
 */

    public void logDarkModeToggled(boolean isEnabled, String initiatingAction) {
        // The initiating action is sent under the type key, not under initiating_action.
        final Bundle contentData = new Bundle();
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_ENABLED, isEnabled);
        contentData.putString(ANALYTICS_PROPERTY_TYPE, initiatingAction);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_DARK_MODE_TOGGLED, contentData);
    }


/**
 * Onboarding Analytics Events
 */

    /**
     * Log an onboarding card display event
     *
     * @param onboardingId
     */
    public void logOnboardingCardDisplayed(String onboardingId) {
        // Logs only which onboarding card was shown.
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ONBOARDING_ID, onboardingId);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ONBOARDING_CARD_DISPLAYED, contentData);
    }


    /**
     * Log an onboarding card click event
     *
     * @param onboardingId
     * @param action
     * @param initiatingType
     */
    public void logOnboardingClicked(String onboardingId,
                                     String action, String initiatingType) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ONBOARDING_ID, onboardingId);
        contentData.putString(ANALYTICS_PROPERTY_ACTION, action);
        // The initiating type goes under the initiating_place key, the same key the feedback
        // events use.
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_PLACE, initiatingType);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ONBOARDING_CLICKED, contentData);
    }


    /**
     * Log when onboarding cards are closed
     *
     * @param onboardingId
     * @param checkedPages
     * @param totalPages
     * @param totalTimeSeconds
     */
    public void logOnboardingExit(String onboardingId, String initiatingType,
                                  int checkedPages, int totalPages, int totalTimeSeconds) {
        // Records how far the user got before leaving onboarding: pages checked out of the total
        // and the time spent in seconds.
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_ONBOARDING_ID, onboardingId);
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_PLACE, initiatingType);
        contentData.putInt(ANALYTICS_PROPERTY_CHECKED_PAGES, checkedPages);
        contentData.putInt(ANALYTICS_PROPERTY_TOTAL_PAGES, totalPages);
        contentData.putInt(ANALYTICS_PROPERTY_TOTAL_TIME_SECONDS, totalTimeSeconds);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_ONBOARDING_EXIT, contentData);
    }

/**
 * Referral Analytics Events
 */

    public void logURefCalled() {
        // Referral events log the referral code and, for shares, the channel and share event ID,
        // so calls, shares, opens and sign-ups can be linked by code.
        Bundle contentData = new Bundle();
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_UREF_CALLED, contentData);
    }

    public void logURefGenerated(String referralCode) {
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_REFERRAL_CODE, referralCode);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_UREF_GENERATED, contentData);
    }

    /**
     * Same channel and share event keys as the recording and collection share events.
     */
    public void logURefSharedExternal(String referralCode, String outboundChannelId, String shareEventId) {
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_REFERRAL_CODE, referralCode);
        contentData.putString(ANALYTICS_PROPERTY_OUTBOUND_CHANNEL_ID, outboundChannelId);
        contentData.putString(ANALYTICS_PROPERTY_SHARE_EVENT_ID, shareEventId);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_UREF_SHARED_EXTERNAL, contentData);
    }
    
    /**
     * A copy-to-clipboard share carries no outbound channel, only the code and share event ID.
     */
    public void logURefSharedCopy(String referralCode, String shareEventId) {
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_REFERRAL_CODE, referralCode);
        contentData.putString(ANALYTICS_PROPERTY_SHARE_EVENT_ID, shareEventId);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_UREF_SHARED_COPY, contentData);
    }
    
    public void logURefLinkOpened(String referralCode, String shareEventId) {
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_REFERRAL_CODE, referralCode);
        contentData.putString(ANALYTICS_PROPERTY_SHARE_EVENT_ID, shareEventId);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_UREF_LINK_OPENED, contentData);
    }
    
    public void logURefSignup(String referralCode, String shareEventId) {
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_REFERRAL_CODE, referralCode);
        contentData.putString(ANALYTICS_PROPERTY_SHARE_EVENT_ID, shareEventId);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_UREF_SIGNUP, contentData);
    }
    
    /**
     * Logs which social media platform's page was opened, under the same platform key the billing
     * error event uses.
     */
    public void logSocialMediaPageOpened(String platform) {
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_PLATFORM, platform);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SOCIAL_MEDIA_PAGE_OPENED, contentData);
    }

    /**
     * Experiment Analytics Events
     */
    public void logExperimentStarted(String experimentName) {
        // Records the experiment's name when the experiment starts.
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_EXPERIMENT_NAME, experimentName);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_EXPERIMENT_STARTED, contentData);
    }

    /**
     * Records which campaign variant the negative action happened in.
     */
    public void logCampaignNegativeAction(String variant) {
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_CAMPAIGN_VARIANT, variant);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_CAMPAIGN_NEGATIVE_ACTION, contentData);
    }


/**
 * Search Analytics Events
 */

    public void logQuerySearched(String query, String content_type) {
        // The raw query text is sent under the query key together with the content type that was
        // searched.
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_QUERY, query);
        contentData.putString(ANALYTICS_CONTENT_TYPE, content_type);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_QUERY_SEARCHED, contentData);
    }

/**
 * User Limit Analytics Events
 */


    public void logFeatureLimitHit(String tier, String limitType) {
        // Logs the user's subscription tier and which limit was hit.
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_SUBSCRIPTION_TIER, tier);
        contentData.putString(ANALYTICS_PROPERTY_LIMIT_TYPE, limitType);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_FEATURE_LIMIT_HIT, contentData);
    }

    /**
     * Logs a limit together with its allowed value and the value attempted, e.g. limit 5 and
     * attempt 6 for a sixth album when the album count limit is 5.
     */
    public void logUserLimitHit(String limitType, int limit, int attempt) {
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_LIMIT_TYPE, limitType);
        contentData.putInt(ANALYTICS_PROPERTY_LIMIT_VALUE, limit);
        contentData.putInt(ANALYTICS_PROPERTY_ATTEMPTED_VALUE, attempt);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_LIMIT_HIT, contentData);
    }

/**
 * Playback analytics
 */

    public void logPlaybackSpeedChanged(@NonNull String recordingId, double speed) {
        final Bundle contentData = new Bundle();

        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        // Sent as a double, so fractional speeds such as 1.25 keep their decimals.
        contentData.putDouble(ANALYTICS_PROPERTY_SPEED, speed);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_PLAYBACK_SPEED_CHANGED, contentData);
    }


/**
 * Subscription analytics
 */
    public void logBillingResponseError(int code) {
        // Logs the billing response code with platform android.
        final Bundle contentData = new Bundle();
        contentData.putInt(ANALYTICS_PROPERTY_ERROR_CODE, code);
        contentData.putString(ANALYTICS_PROPERTY_PLATFORM, ANALYTICS_VALUE_ANDROID);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_BILLING_RESPONSE_ERROR, contentData);
    }

    /**
     * Records only the purchased product's ID.
     */
    public void logSubscriptionPurchased(String productId) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_PRODUCT_ID, productId);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SUBSCRIPTION_PURCHASED, contentData);
    }

    /**
     * The verification message goes under errorMessage whether or not the verification succeeded.
     */
    public void logSubscriptionVerificationResult(String productId, String message) {
        final Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_PRODUCT_ID, productId);
        contentData.putString(ANALYTICS_PROPERTY_ERROR_MESSAGE, message);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SUBSCRIPTION_VERIFICATION_RESULT, contentData);
    }

    /**
     * Parameterless events such as this one are logged with an empty Bundle.
     */
    public void logSubscriptionVerificationApplied() {
        final Bundle contentData = new Bundle();
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SUBSCRIPTION_VERIFICATION_APPLIED, contentData);
    }

    /**
     * The billing response code that ended the purchase is sent under errorCode.
     */
    public void logSubscriptionPurchaseCancelled(int response) {
        final Bundle contentData = new Bundle();
        contentData.putInt(ANALYTICS_PROPERTY_ERROR_CODE, response);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SUBSCRIPTION_PURCHASE_CANCELLED, contentData);
    }

    /**
     * The billing response code of the failure is sent under errorCode.
     */
    public void logSubscriptionPurchaseError(int response) {
        final Bundle contentData = new Bundle();
        contentData.putInt(ANALYTICS_PROPERTY_ERROR_CODE, response);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SUBSCRIPTION_PURCHASE_ERROR, contentData);
    }

    /**
     * Logged with an empty Bundle; logSubscriptionRestoreResult reports how the restore ended.
     */
    public void logSubscriptionRestoreStarted() {
        final Bundle contentData = new Bundle();
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SUBSCRIPTION_RESTORE_STARTED, contentData);
    }

    /**
     * Reports whether the restore succeeded, with a message in errorMessage in either case.
     */
    public void logSubscriptionRestoreResult(boolean success, String message) {
        final Bundle contentData = new Bundle();
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_SUCCESSFUL, success);
        contentData.putString(ANALYTICS_PROPERTY_ERROR_MESSAGE, message);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SUBSCRIPTION_RESTORE_RESULT, contentData);
    }

    /**
     * Settings analytics
     */

    public void logUserSettingsUpdated() {
        // Settings update success and failure are separate events with no parameters.
        final Bundle contentData = new Bundle();
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_USER_SETTINGS_UPDATED, contentData);
    }

    public void logUserSettingsUpdateFailed() {
        final Bundle contentData = new Bundle();
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_USER_SETTINGS_UPDATE_FAILED, contentData);
    }

    /**
     * Recording view analytics
     */
    public void logRecordingStarredUpdated(String recordingId, boolean isStarred) {
        // Reports the recording's new starred state after a change.
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_RECORDING_ID, recordingId);
        contentData.putBoolean(ANALYTICS_PROPERTY_IS_STARRED, isStarred);
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_RECORDING_STARRED_UPDATED, contentData);
    }

    /**
     * Utility functions
     */
    private String getRecordingQualityName(int bitrate) {
        // Maps only the three exact bitrates to labels; any other value, including 0, gives
        // "unknown".
        switch (bitrate) {
            case 96000:
                return "low";
            case 128000:
                return "normal";
            case 256000:
                return "high";
            default:
                return "unknown";
        }
    }

    /**
     * Sync status events
     */
    public void logSyncState(String state, double availableSyncMinutes, double availableTotalMinutes,
                             String subscriptionType, int numberOfRecordings) {
        // Logs a snapshot of the sync state: remaining sync minutes and total minutes as doubles,
        // the subscription tier and how many recordings there are.
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_STATE, state);
        contentData.putDouble(ANALYTICS_PROPERTY_AVAILABLE_SYNC_MINUTES, availableSyncMinutes);
        contentData.putDouble(ANALYTICS_PROPERTY_TOTAL_MINUTES, availableTotalMinutes);
        contentData.putString(ANALYTICS_PROPERTY_SUBSCRIPTION_TIER, subscriptionType);
        contentData.putInt(ANALYTICS_PROPERTY_NUMBER_OF_RECORDINGS, numberOfRecordings);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SYNC_STATE, contentData);
    }

    /**
     * Same parameters as logSyncState plus the action that changed the state, logged under a
     * separate event.
     */
    public void logSyncStateChanged(String state, double availableSyncMinutes, double availableTotalMinutes,
                                    String initiatingAction, String subscriptionType, int numberOfRecordings) {
        Bundle contentData = new Bundle();
        contentData.putString(ANALYTICS_PROPERTY_STATE, state);
        contentData.putDouble(ANALYTICS_PROPERTY_AVAILABLE_SYNC_MINUTES, availableSyncMinutes);
        contentData.putDouble(ANALYTICS_PROPERTY_TOTAL_MINUTES, availableTotalMinutes);
        contentData.putString(ANALYTICS_PROPERTY_INITIATING_ACTION, initiatingAction);
        contentData.putString(ANALYTICS_PROPERTY_SUBSCRIPTION_TIER, subscriptionType);
        contentData.putInt(ANALYTICS_PROPERTY_NUMBER_OF_RECORDINGS, numberOfRecordings);

        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_SYNC_STATE_CHANGED, contentData);
    }

    /**
     * Int codes for whether a metadata field changed; logRecordingMetadataEdit sends the
     * representation number, not the enum name.
     */
    public enum ChangeType {
        UNKNOWN(-1),
        NOT_ALTERED(0),
        ALTERED(1);

        /**
         * The value stored in field_ parameters: -1 unknown, 0 unchanged, 1 changed.
         */
        private final int representation;

        private ChangeType(int representation) {
            this.representation = representation;
        }

        /**
         * Compares with equals, so equal values with different identities count as unchanged;
         * oldField must not be null, since equals is called on it. It returns only NOT_ALTERED or
         * ALTERED; UNKNOWN has to be chosen by the caller.
         */
        public static <S> ChangeType compare(final S oldField, final S newField) {
            if (oldField.equals(newField)) {
                return NOT_ALTERED;
            }

            return ALTERED;
        }
    }

    /**
     * Each constant carries the name used in field_ keys, e.g. PLACE becomes field_geotag_name.
     */
    public enum RecordingField {
        TITLE("title"),
        DESCRIPTION("description"),
        PLACE("geotag_name");

        /**
         * Private, but it can still be read from AnalyticsHandler because enclosing and nested
         * classes share access to private members.
         */
        private final String name;

        private RecordingField(String name) {
            this.name = name;
        }
    }

    /**
     * Each constant carries the name used in value_ keys, e.g. NEW_DESCRIPTION becomes
     * value_new_description.
     */
    public enum RecordingValue {
        OLD_TITLE("old_title"),
        NEW_TITLE("new_title"),
        OLD_DESCRIPTION("old_description"),
        NEW_DESCRIPTION("new_description"),
        OLD_GEOTAG_NAME("old_geotag_name"),
        NEW_GEOTAG_NAME("new_geotag_name");

        private final String name;

        private RecordingValue(String name) {
            this.name = name;
        }
    }
}
