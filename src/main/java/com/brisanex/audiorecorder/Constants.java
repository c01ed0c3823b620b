/*
 * Gathers the app's shared string keys, integer state codes and bit rates as static constants in
 * one final class, plus one factory method that builds the demo recording list. Integer codes are
 * grouped by a common prefix, and each group restarts near zero, so the same number means
 * different things in different groups and a code only makes sense with its prefix. String
 * constants are used as exact keys and action names, so any change to a value alters the key
 * itself, not just its label.
 */
package com.brisanex.audiorecorder;

import com.brisanex.audiorecorder.models.room.Recording;
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public final class Constants {

    /**
     * Onboarding card identifiers, each a distinct lowercase key.
     */
    public static final String ONBOARDING_CARD_KEY_MOMENTS = "key_moments";
    public static final String ONBOARDING_CARD_FIRST_RECORDING = "first_recording";
    public static final String ONBOARDING_CARD_EDIT_RECORDING = "edit_recording";
    public static final String ONBOARDING_CARD_SIGN_IN = "sign_in";
    public static final String ONBOARDING_CARD_RECORDING_COUNT_LIMIT = "recording_count_limit";
    public static final String ONBOARDING_CARD_RECORDING_LENGTH_LIMIT = "recording_length_limit";
    public static final String ONBOARDING_CARD_SYNC_LIMIT_WARNING = "sync_limit_warning";
    public static final String ONBOARDING_CARD_SYNC_LIMIT_ERROR = "sync_limit_error";
    public static final String ONBOARDING_CARD_RECORDING_WIDGETS = "recording_widgets";
    public static final String ONBOARDING_CARD_LIMITED_OFFER = "limited_offer";
    public static final String ONBOARDING_CARD_REFER_A_FRIEND = "refer_a_friend";
    public static final String ONBOARDING_CARD_HOLIDAY_CARD_TIP = "holiday_card_tip";

    /**
     * Remote Config parameter names; the value must match the server-side key exactly, and the
     * holiday card tip value does not echo its constant name, so search by value when tracing it.
     */
    public static final String REMOTE_CONFIG_PARAMETER_EXPERIMENT_HOLIDAY_SHARE_PROMPT_CARD = "experiment_holiday_share_prompt_card";
    public static final String REMOTE_CONFIG_PARAMETER_EXPERIMENT_HOLIDAY_SHARE_PROMPT = "experiment_holiday_share_prompt";
    public static final String REMOTE_CONFIG_PARAMETER_EXPERIMENT_ANDROID_ONBOARDING = "experiment_android_onboarding";
    public static final String REMOTE_CONFIG_PARAMETER_SHOW_REFER_AND_EARN = "show_refer_and_earn";
    public static final String REMOTE_CONFIG_PARAMETER_MAX_COLLECTION_LIMIT = "max_collection_limit";
    public static final String REMOTE_CONFIG_PARAMETER_TOTAL_RECORDING_SECONDS_LIMIT = "total_recording_seconds_limit";
    public static final String REMOTE_CONFIG_PARAMETER_HOLIDAY_CARD_TIP = "custom_in_app_tip";

    /**
     * Subscription experiment variant names; some contain a space or hyphens and are matched as
     * written.
     */
    public static final String SUBSCRIPTION_EXPERIMENT_NORMAL = "control";
    public static final String SUBSCRIPTION_EXPERIMENT_PROD_BEHAVIOUR = "prod behaviour";
    public static final String SUBSCRIPTION_EXPERIMENT_STANDARD_LIMIT = "standard-limit-ea3";
    public static final String SUBSCRIPTION_EXPERIMENT_INCREASED_LIMIT_1 = "standard-limit-ea4";
    public static final String SUBSCRIPTION_EXPERIMENT_INCREASED_LIMIT_2 = "standard-limit-ea5";

    /**
     * Activities test keys, plus the shared album key held alongside them.
     */
    public static final String ACTIVITIES_TEST_V1 = "activities_v1";
    public static final String ACTIVITIES_TEST_V2 = "activities_v2";
    public static final String ACTIVITIES_TEST_V4 = "activities_v4";
    public static final String ACTIVITIES_TEST_TEST = "activities_test";
    public static final String ACTIVITIES_SHARED_ALBUM = "shared_album";

    /**
     * Build type names as plain strings.
     */
    public static final String BUILD_TYPE_DEBUG = "debug";
    public static final String BUILD_TYPE_EXPERIMENT = "experiment";
    public static final String BUILD_TYPE_DEBUG_RELEASE = "debug_release";

    /**
     * PACKAGE_NAME is the prefix for RECEIVER, RESULT_DATA_KEY and LOCATION_DATA_EXTRA, so
     * changing it renames all three keys.
     */
    public static final String PACKAGE_NAME = "com.brisanex.audiorecorder";
    public static final String ROOM_DATABASE_NAME = "brisanex_db";
    public static final int APP_START_NUM_FEEDBACK_REQUEST = 5;

    /**
     * Recording states run 0 to 4, with NOT_STARTED at -1 so it can never equal a state that has
     * begun.
     */
    public static final int RECORDING_STATE_RECORDING = 0;
    public static final int RECORDING_STATE_PAUSED = 1;
    public static final int RECORDING_STATE_STOPPED = 2;
    public static final int RECORDING_STATE_RECORDING_SUCCESSFUL = 3;
    public static final int RECORDING_STATE_ENDED_ALREADY = 4;
    public static final int RECORDING_STATE_NOT_STARTED = -1;

    /**
     * Deep link targets: the five tabs take 0 to 4 and the full pages continue at 5 to 8, so no
     * tab and page share a value.
     */
    public static final int DEEPLINK_RECORDINGS_TAB = 0;
    public static final int DEEPLINK_SHARED_TAB = 1;
    public static final int DEEPLINK_MORE_TAB = 2;
    public static final int DEEPLINK_COLLECTIONS_TAB = 3;
    public static final int DEEPLINK_ACTIVITIES_TAB = 4;
    public static final int DEEPLINK_SUBSCRIPTION_PAGE = 5;
    public static final int DEEPLINK_SYNC_LIMIT_PAGE = 6;
    public static final int DEEPLINK_ACCOUNT_PAGE = 7;
    public static final int DEEPLINK_REFER_PAGE = 8;

    /**
     * Sync codes are labels, not a progression: DOWNLOADING is 6 while FINISHED is 2, so comparing
     * them with less-than or greater-than gives no meaningful order.
     */
    public static final int SYNC_STATE_NOT_STARTED = 0;
    public static final int SYNC_STATE_UPLOADING = 1;
    public static final int SYNC_STATE_FINISHED = 2;
    public static final int SYNC_STATE_FIRESTORE_ERROR = 3;
    public static final int SYNC_STATE_STORAGE_ERROR = 4;
    public static final int SYNC_STATE_CLOUD_ONLY = 5;
    public static final int SYNC_STATE_DOWNLOADING = 6;

    /**
     * Key names for deep link values; any reader must use the same strings as the sender.
     */
    public static final String DEEPLINK_RECORDING_ID = "recordingId";
    public static final String DEEPLINK_COLLECTION_ID = "collectionId";
    public static final String DEEPLINK_SELECTED_TAB = "selectedTab";

    /**
     * The suffix carries its leading dot, so it can be appended straight to a base name.
     */
    public static final String AUDIO_FILE_SUFFIX = ".m4a";

    // Authentication states
    public static final int AUTHENTICATION_STATE_SIGN_IN_STARTED = 0;
    /**
     * Authentication codes 0 to 4; the error code sits after the sign-out codes rather than next
     * to sign-in.
     */
    public static final int AUTHENTICATION_STATE_SIGN_IN_SUCCESSFUL = 1;
    public static final int AUTHENTICATION_STATE_SIGN_OUT_STARTED = 2;
    public static final int AUTHENTICATION_STATE_SIGN_OUT_SUCCESSFUL = 3;
    public static final int AUTHENTICATION_STATE_SIGN_IN_ERROR = 4;

    /**
     * Subscription presence codes, 0 for none and 1 for subscribed.
     */
    public static final int SUBSCRIPTION_STATE_NO_SUBSCRIPTION = 0;
    public static final int SUBSCRIPTION_STATE_ALREADY_SUBSCRIBED = 1;

    /**
     * Verification codes start at 2, after the subscription codes 0 and 1, so the two groups never
     * share a value and 2 cannot be mistaken for ALREADY_SUBSCRIBED.
     */
    public static final int SUBSCRIPTION_VERIFICATION_STATE_STARTED = 2;
    public static final int SUBSCRIPTION_VERIFICATION_STATE_SUCCESSFUL = 3;
    public static final int SUBSCRIPTION_VERIFICATION_STATE_ERROR = 4;

    /**
     * Same literal as the id given to the demo recording in addDemoRecordingModels; the two must
     * change together.
     */
    public static final String WELCOME_RECORDING_UUID = "b5929215-2424-44a0-96db-51832673a0b1";
    /**
     * Cloud sync states as strings, separate from the integer SYNC_STATE codes above.
     */
    public static final String SYNC_CLOUD_STATE_SYNCING = "syncing";
    public static final String SYNC_CLOUD_STATE_SYNCED = "synced";
    public static final String RECORDING_BROADCAST_ACTION_NAME = "recording_update";

    /**
     * Theme mode names compared as exact strings.
     */
    public static final String DARK_MODE_BLACK = "black";
    public static final String DARK_MODE_DARK_GRAY = "darkGray";
    public static final String DARK_MODE_DARK_INDIGO = "darkIndigo";
    public static final String LIGHT_MODE_LIGHT = "light";

    public static final int COLOR_THEME_WHITE = 0;

    // recording quality constants (bit rates)
    public static final int RECORDING_QUALITY_HIGH = 256000;
    /**
     * Bit rates in bits per second; one minute at NORMAL is 128000 × 60 / 8 = 960000 bytes of
     * audio data, and HIGH doubles that.
     */
    public static final int RECORDING_QUALITY_NORMAL = 128000;
    public static final int RECORDING_QUALITY_BASIC = 96000;

    // share types
    public static final int SHARE_TYPE_RECORDING = 0;
    /**
     * Share type codes 0 to 4, one per kind of shared item.
     */
    public static final int SHARE_TYPE_ALBUM = 1;
    public static final int SHARE_TYPE_INSPIRATION_ALBUM = 2;
    public static final int SHARE_TYPE_INSPIRATION_RECORDING = 3;
    public static final int SHARE_TYPE_REFERRAL_CODE = 4;

    // Notification types
    public static final String TYPE_SA_INVITED = "sa_invited";
    /**
     * Two families of notification types exist, the short sa_ values and the longer shared_album_
     * values, plus collection and recording types; values are matched as written, so the singular
     * "recording" inside TYPE_SA_RECORDINGS_ADDED must stay as it is.
     */
    public static final String TYPE_SA_USER_JOINED = "sa_user_joined";
    public static final String TYPE_SA_COMMENTS = "sa_comments";
    public static final String TYPE_SA_RECORDINGS_ADDED = "sa_recording_added";
    public static final String TYPE_SHARED_ALBUM_USER_JOINED = "shared_album_user_joined";
    public static final String TYPE_SHARED_ALBUM_COMMENT_CREATED = "shared_album_comment_created";
    public static final String TYPE_SHARED_ALBUM_RECORDINGS_ADDED = "shared_album_recordings_added";
    public static final String TYPE_COLLECTION_SHARED = "collection_shared";
    public static final String TYPE_COLLECTION_COMMENTED = "collection_commented";
    public static final String TYPE_COLLECTION_JOINED = "collection_joined";
    public static final String TYPE_COLLECTION_RECORDINGS_ADDED = "collection_recordings_added";
    public static final String TYPE_RECORDING_SHARED = "recording_shared";
    public static final String TYPE_RECORDING_COMMENTED = "recording_commented";

    // Dynamic link constants
    public static final String DYNAMIC_LINK_SHARED_RECORDING = "shared_recording";

    // Result receiver constants
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    /**
     * Prefixing with the package name gives "com.brisanex.audiorecorder.RESULT_DATA_KEY", which
     * keeps the key apart from other apps' extras.
     */
    public static final String RESULT_DATA_KEY = PACKAGE_NAME +
            ".RESULT_DATA_KEY";

    /**
     * Resolves to "com.brisanex.audiorecorder.LOCATION_DATA_EXTRA", built the same way as
     * RESULT_DATA_KEY.
     */
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME +
            ".LOCATION_DATA_EXTRA";

    // Defines a constant for success and failure
    public static final int SUCCESS_RESULT = 0;
    /**
     * Result codes where 0 is success and any use of 1 marks failure.
     */
    public static final int FAILURE_RESULT = 1;

    // Widget constants
    public static final String APP_WIDGET_SERVICE_START_ACTION = "app_widget_service_start_action";
    /**
     * Service actions cover start, stop, pause and resume, while broadcast actions have no start
     * but add a key moment action.
     */
    public static final String APP_WIDGET_SERVICE_STOP_ACTION = "app_widget_service_stop_action";
    public static final String APP_WIDGET_SERVICE_PAUSE_ACTION = "app_widget_service_pause_action";
    public static final String APP_WIDGET_SERVICE_RESUME_ACTION = "app_widget_service_resume_action";
    public static final String APP_WIDGET_BROADCAST_STOP_ACTION = "app_widget_broadcast_stop_action";
    public static final String APP_WIDGET_BROADCAST_PAUSE_ACTION = "app_widget_broadcast_pause_action";
    public static final String APP_WIDGET_BROADCAST_RESUME_ACTION = "app_widget_broadcast_resume_action";
    public static final String APP_WIDGET_BROADCAST_ADD_KEY_MOMENT_ACTION = "app_widget_broadcast_add_key_moment_action";
    /**
     * The package prefix here is written out in the literal instead of built from PACKAGE_NAME, so
     * it would not follow a change to that constant.
     */
    public static final String EXTRA_START_FULLSCREEN = "com.brisanex.audiorecorder.EXTRA_START_FULLSCREEN";

    // Recording queue types and priorities
    public static final int RECORDING_QUEUE_TYPE_UPLOAD = 0;
    /**
     * Queue type and priority both use 0 and 1, so a priority value passed where a type is
     * expected would still look valid.
     */
    public static final int RECORDING_QUEUE_TYPE_DOWNLOAD = 1;
    public static final int RECORDING_QUEUE_PRIORITY_NORMAL = 0;
    public static final int RECORDING_QUEUE_PRIORITY_HIGH = 1;

    /**
     * Full package-prefixed extra key for the current media description.
     */
    public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION =
            "com.brisanex.audiorecorder.CURRENT_MEDIA_DESCRIPTION";

    /**
     * Selectors for which metadata field is edited: 0 title, 1 place, 2 notes.
     */
    public static final int METADATA_EDIT_TITLE = 0;
    public static final int METADATA_EDIT_PLACE = 1;
    public static final int METADATA_EDIT_NOTES = 2;

    /**
     * Builds a new mutable ArrayList on each call holding one demo Recording, so a caller can
     * change the list without affecting later calls.
     */
    public static List<Recording> addDemoRecordingModels() {

        List<Recording> recordings = new ArrayList<>();
        // Arguments are positional to the Recording constructor; the GeoPoint takes latitude then
        // longitude in degrees, and the first string is the same id as WELCOME_RECORDING_UUID,
        // repeated here as a literal.
        recordings.add(new Recording("b5929215-2424-44a0-96db-51832673a0b1",
                "Welcome to Brisanex",
                new GeoPoint(53.4808, -2.2426), "From Jane, Founder of Brisanex",
                "Welcome recording, delete me when you're done", 48000,
                "", "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/demo_recordings%2FWelcome%20to%20Brisanex.aac?alt=media&token=YOUR_DOWNLOAD_TOKEN", "", "2018-09-01T09:00:00",
                true, "", "",
                false, false, 0, new ArrayList<>()));

        // Always returns exactly one item.
        return recordings;
    }
}
