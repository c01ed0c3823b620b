/*
 * Decides which in-app onboarding, limit or promotion card to show, fills the text and page-list
 * fields the card UI reads, and runs first-session spotlight tours over views the caller passes
 * in. A single shared instance holds the current card id, title and description, the page titles
 * and image URLs, and the parsed holiday tip. getNextOnboardingCard picks a card id by a fixed
 * priority and calls setCurrentOnboardingCard to fill the text; setCurrentOnboardingPage then
 * fills the page lists for a chosen id. The spotlight methods run only when the experiment flag is
 * on and the session number is 1, and the static showCloudSyncOnboarding flag is set by the rename
 * tour and cleared by the cloud sync tour. Once a card interaction is recorded,
 * getNextOnboardingCard returns null until the flag is reset.
 */
package com.brisanex.audiorecorder.datalayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.models.HolidayCardTip_Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wooplr.spotlight.SpotlightConfig;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightSequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONObject;

public class OnboardingHandler {

    /**
     * Static switch read by showOnboardingFlow; while it is false, every spotlight method returns
     * without showing anything.
     */
    public static boolean isOnboardingFlowExperimentActive = false;

    /**
     * Process-wide flag that marks the cloud sync tour as due: showRenamingOnboarding sets it to
     * true and showCloudSyncOnboarding sets it back to false.
     */
    public static boolean showCloudSyncOnboarding = false;

    /**
     * Created lazily by getInstance; every caller shares this one instance and the card fields it
     * holds.
     */
    private static OnboardingHandler mInstance = null;

    /**
     * Id of the card chosen last by setCurrentOnboardingCard; empty until a card is set. The title
     * and description below are filled by the same switch, and an unknown id leaves them
     * unchanged.
     */
    public String onboardingCardId = "";

    public String onboardingCardTitle = "";

    public String onboardingCardDescription = "";

    /**
     * Filled by setHolidayCardTip; null until a non-empty JSON string parses fully, and reset to
     * null on any parse error. getNextOnboardingCard checks it before picking the holiday card,
     * and both card setters read it for that id.
     */
    public HolidayCardTip_Model holidayCardTip;

    /**
     * Parallel to pageImageUrls: entry i of each list describes page i of the current page set.
     * setCurrentOnboardingPage replaces both lists with new ones rather than clearing them, so a
     * caller holding an older list keeps its old contents.
     */
    public List<String> pageTitles = new ArrayList<>();

    public List<String> pageImageUrls = new ArrayList<>();

    /**
     * Makes the welcome tour schedule at most once for the life of this instance, even if it is
     * requested again with a new view.
     */
    private boolean isRecordingButtonOnboardingStarted = false;

    /**
     * Usage ids handed to the spotlight library, one per tour step, so that each step is
     * identified separately.
     */
    private String mRecordingUsageId = "onboarding_flow_recording";
    private String mKeyMomentUsageId = "onboarding_flow_key_moment";
    private String mRenameUsageId = "onboarding_flow_rename";
    private String mCloudSyncUsageId = "onboarding_flow_cloud_sync";
    private String mShareAndMoreUsageId = "onboarding_flow_share_and_more";

    /**
     * Set to true by onBoardingCardInteraction. While it is true, getNextOnboardingCard returns
     * null, so no new card is offered until a caller resets it through
     * setOnBoardingCardInteraction.
     */
    private boolean mOnBoardingCardInteraction = false;

    /**
     * Private, so getInstance is the only way to obtain the handler.
     */
    private OnboardingHandler() {
    }

    /**
     * Returns the shared instance, creating it on the first call and returning that same object on
     * every later call.
     */
    public static OnboardingHandler getInstance() {
        if (mInstance == null) {
            mInstance = new OnboardingHandler();
        }

        return mInstance;
    }

    /**
     * Parses the holiday tip JSON. A null or empty string returns early and leaves any earlier tip
     * in place. All six keys are required, because getBoolean and getString throw on a missing key
     * or a wrong type. Such an error is reported to Crashlytics and leaves holidayCardTip null.
     * Example: a string with should_show true and all five text keys gives an enabled tip that
     * getNextOnboardingCard can pick.
     */
    public void setHolidayCardTip(String tipJson) {
        try {
            if (TextUtils.isEmpty(tipJson)) {
                return;
            }

            JSONObject holidayCardTipJson = new JSONObject(tipJson);

            // The model is assigned before its fields are read, and the catch clears it again, so
            // readers see either a complete tip or null, never a half-filled one.
            holidayCardTip = new HolidayCardTip_Model();
            holidayCardTip.enabled = holidayCardTipJson.getBoolean("should_show");
            holidayCardTip.title = holidayCardTipJson.getString("title");
            holidayCardTip.subtitle = holidayCardTipJson.getString("subtitle");
            holidayCardTip.detailTitle = holidayCardTipJson.getString("detail_title");
            holidayCardTip.detailSubtitle = holidayCardTipJson.getString("detail_subtitle");
            holidayCardTip.detailImageUrl = holidayCardTipJson.getString("detail_image_url");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            holidayCardTip = null;
        }
    }

    /**
     * True only when the experiment flag is on and PreferenceHandler reports session number 1.
     * Every show…Onboarding method returns early when this is false.
     */
    private boolean showOnboardingFlow(Activity activity) {
        return isOnboardingFlowExperimentActive && PreferenceHandler.getInstance().getSessionNum(activity) == 1;
    }


    /**
     * Highlights the recording button with the welcome text. It checks the first-session gate
     * first and then the once-only flag. The flag is set before scheduling, so a second call
     * during the 500 ms delay also returns.
     */
    public void showRecordingButtonOnboarding(final Activity activity, final View recordingFab) {
        if (!showOnboardingFlow(activity)) {
            return;
        }

        if (isRecordingButtonOnboardingStarted) {
            return;
        }

        isRecordingButtonOnboardingStarted = true;

        // Reached only by the first call that passes both checks, so the experiment start is
        // logged at most once per instance.
        AnalyticsHandler.getInstance().logExperimentStarted("experiment_android_onboarding");

        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread with a Looper, such as the main thread. The spotlight is built there 500 ms
        // later, not inside this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // performClick(true) has a tap on the highlight passed on to the target view, so
                // tapping it acts as a tap on the recording button. dismissOnTouch(false) keeps
                // taps elsewhere from closing the spotlight, which leaves back press as the other
                // way out.
                new SpotlightView.Builder(activity)
                        .introAnimationDuration(400)
                        .enableRevealAnimation(false)
                        .performClick(true)
                        .fadeinTextDuration(400)
                        .headingTvColor(Color.parseColor("#d20a0b"))
                        .headingTvSize(32)
                        .headingTvText("Welcome!")
                        .subHeadingTvColor(Color.parseColor("#ffffff"))
                        .subHeadingTvSize(16)
                        .subHeadingTvText("Create your first recording by tapping on the recording button.")
                        .maskColor(Color.parseColor("#dc000000"))
                        .target(recordingFab)
                        .lineAnimDuration(400)
                        .lineAndArcColor(Color.parseColor("#d20a0b"))
                        .dismissOnTouch(false)
                        .dismissOnBackPress(true)
                        .enableDismissAfterShown(false)
                        .usageId(mRecordingUsageId)
                        .show();
            }
        }, 500);
    }

    /**
     * Highlights the pin button with the same gate and mostly the same builder settings as the
     * welcome tour. It has no once-only flag of its own, and it fires after 800 ms with a shorter
     * 250 ms line animation.
     */
    public void showKeyMomentOnboarding(final Activity activity, final View keyMomentFab) {
        if (!showOnboardingFlow(activity)) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new SpotlightView.Builder(activity)
                        .introAnimationDuration(400)
                        .enableRevealAnimation(false)
                        .performClick(true)
                        .fadeinTextDuration(400)
                        .headingTvColor(Color.parseColor("#f1a727"))
                        .headingTvSize(32)
                        .headingTvText("Pins")
                        .subHeadingTvColor(Color.parseColor("#ffffff"))
                        .subHeadingTvSize(16)
                        .subHeadingTvText("Whenever there's an important moment during recording, just tap on the button, it will create a pin for you!\n\n" +
                                "That's how you can easily find the most important parts of any recording!")
                        .maskColor(Color.parseColor("#dc000000"))
                        .target(keyMomentFab)
                        .lineAnimDuration(250)
                        .lineAndArcColor(Color.parseColor("#f1a727"))
                        .dismissOnTouch(false)
                        .dismissOnBackPress(true)
                        .enableDismissAfterShown(false)
                        .usageId(mKeyMomentUsageId)
                        .show();

            }
        }, 800);
    }

    /**
     * Highlights the recording title. It sets showCloudSyncOnboarding before scheduling, so the
     * flag is already true even if the delayed spotlight never runs.
     */
    public void showRenamingOnboarding(final Activity activity, final View title) {
        if (!showOnboardingFlow(activity)) {
            return;
        }

        showCloudSyncOnboarding = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new SpotlightView.Builder(activity)
                        .introAnimationDuration(400)
                        .enableRevealAnimation(false)
                        .performClick(true)
                        .fadeinTextDuration(400)
                        .headingTvColor(Color.parseColor("#63f193"))
                        .headingTvSize(32)
                        .headingTvText("Rename")
                        .subHeadingTvColor(Color.parseColor("#ffffff"))
                        .subHeadingTvSize(16)
                        .subHeadingTvText("Tap on the title of your recording to quickly rename it")
                        .maskColor(Color.parseColor("#dc000000"))
                        .target(title)
                        .lineAnimDuration(250)
                        .lineAndArcColor(Color.parseColor("#63f193"))
                        .dismissOnTouch(false)
                        .dismissOnBackPress(true)
                        .enableDismissAfterShown(false)
                        .usageId(mRenameUsageId)
                        .show();
            }
        }, 400);
    }

    /**
     * Runs a two-step sequence: first the cloud sync state view, then the more button, in the
     * order they are added. It clears showCloudSyncOnboarding right away, so a later check of the
     * flag will not start the sequence a second time. The shared colors and sizes go through one
     * SpotlightConfig instead of per-builder settings.
     */
    public void showCloudSyncOnboarding(final Activity activity, final View cloudSyncState, final View more) {
        if (!showOnboardingFlow(activity)) {
            return;
        }

        showCloudSyncOnboarding = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                SpotlightConfig config = new SpotlightConfig();
                config.setMaskColor(Color.parseColor("#dc000000"));
                config.setHeadingTvColor(Color.parseColor("#4985f1"));
                config.setLineAndArcColor(Color.parseColor("#4985f1"));
                config.setHeadingTvSize(32);
                config.setSubHeadingTvSize(16);

                // The steps are queued on the library's sequence object and only start showing
                // when startSequence is called at the end of the chain.
                SpotlightSequence.getInstance(activity, config)
                        .addSpotlight(cloudSyncState,
                                "Cloud Sync",
                                "Brisanex takes care of your recordings.\n\n" +
                                        "When you see the cloud icon with a checkmark, the recording is synced up to your private Brisanex cloud storage.\n\n" +
                                        "Never worry about losing your precious recordings!",
                                mCloudSyncUsageId)
                        .addSpotlight(more,
                                "Share & More",
                                "Sharing is powerful with Brisanex!\n\n" +
                                        "Every time you share a recording, a link will be generated that is usable from any device, whether the receiver has the app or not.\n\n" +
                                        "No more lost shared memories with the help of Brisanex!",
                                mShareAndMoreUsageId)
                        .startSequence();
            }
        }, 400);

    }

    /**
     * Lets callers set the interaction flag directly; passing false lets getNextOnboardingCard
     * choose cards again.
     */
    public void setOnBoardingCardInteraction(boolean cardInteraction) {
        mOnBoardingCardInteraction = cardInteraction;
    }

    /**
     * Stores cardId and fills the title and description for it. For an unknown id the id is still
     * replaced, but the previous title and description stay. The holiday case reads
     * holidayCardTip, and getNextOnboardingCard only passes that id after checking the tip is
     * non-null and enabled.
     */
    private void setCurrentOnboardingCard(String cardId) {
        onboardingCardId = cardId;

        int monthlySyncLimitInMinutes = UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT / 60;

        switch (cardId) {
            case "first_recording": {
                onboardingCardTitle = "Create your first recording";
                onboardingCardDescription = "Learn how to create your first recording, how to add a pin and how to listen back to previous recordings.";
                break;
            }
            case "edit_recording": {
                onboardingCardTitle = "Edit recordings";
                onboardingCardDescription = "Learn how to edit your recordings: change the title, change the location, add a description and crop to save a particular section as a new recording.";
                break;
            }
            case "key_moments": {
                onboardingCardTitle = "Pins";
                onboardingCardDescription = "With Pins you can add a bookmark whilst the recording is taking place, making it super easy to locate the best parts of the recording later.";
                break;
            }
            case "recording_widgets": {
                onboardingCardTitle = "Recording with one tap";
                onboardingCardDescription = "To stay in the moment, you need to be able to start recording easily. Did you know that with Brisanex, you can start recording with a single tap, even when your phone is locked?";
                break;
            }
            case "sign_in": {
                onboardingCardTitle = "Store your recordings safely";
                onboardingCardDescription = "With Brisanex cloud sync you don't need to ever worry about losing recordings. " +
                        "In the background we will sync all of your recordings quickly and easily to your own private storage.";
                break;
            }
            case "refer_a_friend": {
                onboardingCardTitle = "\uD83C\uDF81 Invite your Friends & Family to Earn Rewards";
                onboardingCardDescription = "For every friend who joins Brisanex, we'll give both of you extra sync minutes!";
                break;
            }
            case "sync_limit_warning": {
                onboardingCardTitle = "You will run out of available cloud storage soon!";
                onboardingCardDescription = "You'll soon hit your available cloud sync limit. Go premium or refer a friend to get more sync minutes.";
                break;
            }
            case "sync_limit_error": {
                onboardingCardTitle = "Cloud sync stopped - go Premium to sync more minutes!";
                onboardingCardDescription = "You have now used up all of your available cloud sync. Go premium or refer a friend to get more sync minutes.";
                break;
            }
            case "limited_offer": {
                onboardingCardTitle = "\uD83D\uDD25 70% off Premium Subscription";
                onboardingCardDescription = "In the next couple of days, we are offering our Premium Tier for a reduced price. It's the perfect chance to subscribe and enjoy this Limited Offer!";
                break;
            }
            case "recording_length_limit": {
                onboardingCardTitle = "\u23F1\uFE0F Your recordings are limited to max 30 min";
                onboardingCardDescription = "Go Premium to remove the recording limitation, increase your available cloud sync storage and unlock more playback speeds!";
                break;
            }
            // The title shows remaining slots as remaining/limit, or the maximum message when none
            // remain. Example: with a limit of 5 and 3 own recordings it reads "Total recordings
            // available: 2/5". With 5 or more recordings the difference is 0 or below, so the
            // maximum message is used.
            case "recording_count_limit": {
                if (UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_COUNT - DataHandler.getInstance().getOwnRecordingsCount() <= 0) {
                    onboardingCardTitle = "You have reached the maximum amount of recordings (" + UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_COUNT + ")";
                } else {
                    onboardingCardTitle = "Total recordings available: " + (UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_COUNT - DataHandler.getInstance().getOwnRecordingsCount()) + "/" + UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_COUNT;
                }

                onboardingCardDescription = "Why not try Brisanex Premium and enjoy unlimited recordings plus 250 hour sync storage, and variable playback speeds?";
                break;
            }
            case "holiday_card_tip": {
                onboardingCardTitle = holidayCardTip.title;
                onboardingCardDescription = holidayCardTip.subtitle;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Maps a card id to one of six page sets and refills pageTitles and pageImageUrls for it. Ids
     * missing from the first switch map to -1, which no case in the second switch matches, so both
     * lists keep their previous contents. This covers the limit and promotion cards, which have no
     * pages.
     */
    public void setCurrentOnboardingPage(String pageId, Activity activity) {
        // Map the card id to the index of its page set
        final int pageIndex;
        switch (pageId) {
            case "key_moments": {
                pageIndex = 2;
                break;
            }
            case "holiday_card_tip": {
                pageIndex = 5;
                break;
            }
            case "edit_recording": {
                pageIndex = 1;
                break;
            }
            case "recording_widgets": {
                pageIndex = 3;
                break;
            }
            case "first_recording": {
                pageIndex = 0;
                break;
            }
            case "sign_in": {
                pageIndex = 4;
                break;
            }
            default: {
                pageIndex = -1;
                break;
            }
        }

        // Each set builds its titles and image URLs in step, so index i matches across both lists;
        // the trailing index comments mark each URL's position. Titles come from the activity's
        // string resources, and images point to files in Firebase Storage.
        switch (pageIndex) {
            case 0: {

                pageTitles = new ArrayList<>();
                pageTitles.add(activity.getString(R.string.onboarding_0_0));
                pageTitles.add(activity.getString(R.string.onboarding_0_1));
                pageTitles.add(activity.getString(R.string.onboarding_0_2));
                pageTitles.add(activity.getString(R.string.onboarding_0_3));
                pageTitles.add(activity.getString(R.string.onboarding_0_4));
                pageTitles.add(activity.getString(R.string.onboarding_0_5));

                pageImageUrls = new ArrayList<>();
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Frecording_1.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 0
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Frecording_2.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 1
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Frecording_3.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 2
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Frecording_4.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 3
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Frecording_5.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 4
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Frecording_6.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 5

                break;
            }
            case 1: {

                pageTitles = new ArrayList<>();
                pageTitles.add(activity.getString(R.string.onboarding_1_0));
                pageTitles.add(activity.getString(R.string.onboarding_1_1));
                pageTitles.add(activity.getString(R.string.onboarding_1_2));
                pageTitles.add(activity.getString(R.string.onboarding_1_3));
                pageTitles.add(activity.getString(R.string.onboarding_1_4));

                pageImageUrls = new ArrayList<>();
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fedit_recording_1.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 0
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fedit_recording_2.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 1
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fedit_recording_3.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 2
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fedit_recording_4.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 3
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fedit_recording_5.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 4

                break;
            }
            case 2: {

                pageTitles = new ArrayList<>();
                pageTitles.add(activity.getString(R.string.onboarding_2_0));
                pageTitles.add(activity.getString(R.string.onboarding_2_1));
                pageTitles.add(activity.getString(R.string.onboarding_2_2));

                pageImageUrls = new ArrayList<>();
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fkey_moments_1.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 0
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fkey_moments_2.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 1
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fkey_moments_3.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 2

                break;
            }
            case 3: {

                pageTitles = new ArrayList<>();
                pageTitles.add(activity.getString(R.string.onboarding_3_0));
                pageTitles.add(activity.getString(R.string.onboarding_3_1));
                pageTitles.add(activity.getString(R.string.onboarding_3_2));
                pageTitles.add(activity.getString(R.string.onboarding_3_3));
                pageTitles.add(activity.getString(R.string.onboarding_3_4));
                pageTitles.add(activity.getString(R.string.onboarding_3_5));

                pageImageUrls = new ArrayList<>();
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fwidgets_1.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 0
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fwidgets_2.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 1
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fwidgets_3.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 2
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fwidgets_4.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 3
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fwidgets_5.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 4
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fwidgets_6.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 5

                break;
            }
            case 4: {

                pageTitles = new ArrayList<>();
                pageTitles.add(activity.getString(R.string.onboarding_4_0));
                pageTitles.add(activity.getString(R.string.onboarding_4_1));
                pageTitles.add(activity.getString(R.string.onboarding_4_2));
                pageTitles.add(activity.getString(R.string.onboarding_4_3));

                pageImageUrls = new ArrayList<>();
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fsync_1.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 0
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fsync_2.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 1
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fsync_3.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 2
                pageImageUrls.add("https://firebasestorage.googleapis.com/v0/b/brisanex-prod.appspot.com/o/onboarding%2Fsync_4.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"); // 3

                break;
            }

            // The holiday set has a single page built from the tip's detail fields. It therefore
            // needs holidayCardTip to be non-null whenever "holiday_card_tip" is passed in.
            case 5: {

                pageTitles = new ArrayList<>();
                pageTitles.add(holidayCardTip.detailTitle);

                pageImageUrls = new ArrayList<>();
                pageImageUrls.add(holidayCardTip.detailImageUrl);

                break;
            }
        }
    }

    /**
     * Picks the next card id by fixed priority and fills the card text before returning. The order
     * is: nothing once an interaction is recorded; the recording count limit; the holiday tip; the
     * recording length limit; the limited offer; the sync limit cards; and finally the tutorial
     * sequence from the stored index. It returns null when the stored index is outside 0 to 5.
     */
    public String getNextOnboardingCard(Context context) {
        Log.d("DEBUG", "Sync Limit State " + SyncHandler.getInstance().getSyncLimitState());

        // Fraction of the sync limit already used. It is read once, so both threshold checks
        // further down see the same value.
        final double syncLimitState = SyncHandler.getInstance().getSyncLimitState();
        int onboardingCardIndex = PreferenceHandler.getInstance().getOnboardingCardIndex(context);

        String result = null;

        if (mOnBoardingCardInteraction) {
            return null;
        }

        // Applies to unsubscribed users with 4 or more own recordings. contains matches the text
        // anywhere in activeSubscriptionTierId, so any tier id that includes it qualifies.
        if (!UserInfoHandler.getInstance().isUserSubscribed()
                && UserInfoHandler.getInstance().activeSubscriptionTierId.contains("strict-recording-count-free")
                && DataHandler.getInstance().getOwnRecordingsCount() >= 4) {
            setCurrentOnboardingCard("recording_count_limit");
            return "recording_count_limit";
        }

        // The dismiss count is stored in preferences. After the third dismissal the tip no longer
        // wins, and the lower priorities apply.
        if (holidayCardTip != null && holidayCardTip.enabled) {
            int currentDismissCount = PreferenceHandler.getInstance().getHolidayTipCardDismissCount(context);
            if (currentDismissCount < 3) {
                setCurrentOnboardingCard("holiday_card_tip");
                return "holiday_card_tip";
            }
        }

        if (!UserInfoHandler.getInstance().isUserSubscribed()
                && UserInfoHandler.getInstance().activeSubscriptionTierId.contains("strict-recording-length-free")) {
            setCurrentOnboardingCard("recording_length_limit");
            return "recording_length_limit";
        }

        // Show limited offer only to users who are in selected countries and who are in valid period
        try {
            // The offer needs more than 4 recording models, an undismissed offer, an unsubscribed
            // user, and both the period and country checks. Any exception in these lookups is
            // reported and then skipped, so selection falls through to the sync checks instead of
            // failing.
            if (DataHandler.getInstance().getRecordingModels().size() > 4
                    && !PreferenceHandler.getInstance().isLimitedTimeOfferDismissed(context)
                    && !UserInfoHandler.getInstance().isUserSubscribed()) {
                if (isValidPeriod() && isValidCountry(context)) {
                    result = "limited_offer";
                    setCurrentOnboardingCard("limited_offer");
                    return result;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Check the current sync warning state and display the proper Card
        if (syncLimitState >= 1.0) {
            setCurrentOnboardingCard("sync_limit_error");
            return "sync_limit_error";
        } else if (syncLimitState >= 0.75) {
            setCurrentOnboardingCard("sync_limit_warning");
            return "sync_limit_warning";
        }

        // A user who already has more than one recording skips the first-recording tutorial and
        // gets refer_a_friend instead. Only the local copy changes; the stored index stays at 0.
        if (onboardingCardIndex == 0 && DataHandler.getInstance().getRecordingModels().size() > 1) {
            onboardingCardIndex = 1;
        }

        // Index order is first recording, referral, editing, pins, widgets, then sign-in.
        // onBoardingCardInteraction advances the stored index by one, so each interaction moves to
        // the next entry, and past 5 no tutorial card is returned.
        switch (onboardingCardIndex) {
            case 0: {
                result = "first_recording";
                break;
            }
            case 1: {
                result = "refer_a_friend";
                break;
            }
            case 2: {
                result = "edit_recording";
                break;
            }
            case 3: {
                result = "key_moments";
                break;
            }
            case 4: {
                result = "recording_widgets";
                break;
            }
            case 5: {
                result = "sign_in";
                break;
            }
        }

        // Only called when an index matched, so an out-of-range index leaves the previous card
        // fields as they were.
        if (result != null) {
            setCurrentOnboardingCard(result);
        }

        return result;
    }

    /**
     * Called when the user acts on a card. It advances the stored tutorial index and blocks
     * further cards until setOnBoardingCardInteraction(false) is called. The index advances even
     * when the card shown was a limit or promotion card rather than a tutorial card.
     */
    public void onBoardingCardInteraction(Context context) {
        PreferenceHandler.getInstance().incrementOnboardingCardIndex(context);
        mOnBoardingCardInteraction = true;
    }

    /**
     * True only when the current time lies inside the fixed interval. A Joda Interval includes its
     * start instant and excludes its end. Any exception while building the interval returns false.
     */
    private boolean isValidPeriod() {
        try {
            DateTime now = DateTime.now();
            DateTime start = new DateTime(2019, 10, 29, 12, 0, 0, 0);
            DateTime end = new DateTime(2019, 11, 29, 12, 0, 0, 0);

            Interval currentInterval = new Interval(start, end);
            return currentInterval.contains(now);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Locale.getCountry returns an upper-case code such as "MX", or an empty string when the
     * locale has no region. The code is lower-cased before the lookup, and an empty code matches
     * no entry, so it returns false.
     */
    private boolean isValidCountry(Context context) {
        String currentCountryCode = context.getResources().getConfiguration().locale.getCountry();

        // The set is rebuilt on every call. Entries must be two-letter lower-case country codes to
        // match the lower-cased locale country.
        HashSet<String> validCountries = new HashSet<String>(Arrays.asList(
                new String[]{
                        "br",
                        "cl",
                        "co",
                        "hu",
                        "in",
                        "id",
                        "my",
                        "mx",
                        "pe",
                        "ph",
                        "pl",
                        "ru",
                        "sa",
                        "za",
                        "th",
                        "tr",
                        "ua",
                        "vn"}
        ));

        if (validCountries.contains(currentCountryCode.toLowerCase())) {
            return true;
        }

        return false;
    }

}
