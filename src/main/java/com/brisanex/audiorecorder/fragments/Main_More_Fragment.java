/*
 * Builds the settings screen and keeps it current. The screen holds an account summary with
 * synced-recording usage, a premium upsell card, rows for dark mode, recording quality,
 * keep-screen-on, local storage and cloud sync, help cards, feedback and external links, and a
 * developer panel. onCreateView inflates the layout, reads current values from the
 * PreferenceHandler, DataHandler, SyncHandler and UserInfoHandler singletons, wires the click
 * handlers and applies dark-mode colors last, so those colors win over the ones set earlier.
 * Preference rows open dialog fragments whose results come back through the listener interfaces
 * this class implements. While started, the fragment is registered on the default EventBus and
 * updates rows on playback-visibility, authentication, dark-mode, sync and local-storage events;
 * onResume recomputes the subscription and usage figures every time the screen returns.
 */
package com.brisanex.audiorecorder.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.billingclient.api.SkuDetails;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.AccountActivity;
import com.brisanex.audiorecorder.activities.CardOnboardingActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.activities.NotificationsActivity;
import com.brisanex.audiorecorder.activities.ReferralActivity;
import com.brisanex.audiorecorder.activities.SubscriptionActivity;
import com.brisanex.audiorecorder.activities.SubscriptionOfferActivity;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.GooglePlayBillingHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.SyncHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.events.Event_AuthenticationStateChange;
import com.brisanex.audiorecorder.events.Event_BottomPlaybackControlVisibilityChanged;
import com.brisanex.audiorecorder.events.Event_DarkModeChanged;
import com.brisanex.audiorecorder.events.Event_LocalStorageOptionUpdate;
import com.brisanex.audiorecorder.events.Event_SyncUpdated;
import com.brisanex.audiorecorder.events.Event_UserLimitsUpdated;
import com.brisanex.audiorecorder.fragments.dialogs.CloudSyncDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.DarkModeDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.KeepDisplayOnDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.LocalStorageDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.RateDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.RecordingQualityDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.SignInDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.SyncStatusDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.WhenToSyncDialogFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Dialog results arrive through the four listener methods near the end of the class. Each one
 * rewrites the text of its row. onSelectedCloudSync is the only one that also writes a preference
 * and changes which rows are visible.
 */
public class Main_More_Fragment extends BrisanexFragment implements
        WhenToSyncDialogFragment.OnNetworkOptionSelectedListener,
        RecordingQualityDialogFragment.OnRecordQualitySelectedListener,
        CloudSyncDialogFragment.OnCloudSyncOptionSelectedListener,
        KeepDisplayOnDialogFragment.OnKeepDisplayOnSelectedListener {

    /**
     * Request code used when AccountActivity is started from the account row. onActivityResult
     * acts only on this code paired with RESULT_OK.
     */
    private static final int REQUEST_CODE = 100;
    private static final int RESULT_LOG_OUT = 101;

    /**
     * Root view returned by onCreateView. Every later findViewById in this class searches this
     * tree, and the playback-bar padding is applied to it.
     */
    private CoordinatorLayout mLayout;
    private AppBarLayout mAppBarLayout;
    private RelativeLayout mAccountLayout;
    private TextView mAccountName;
    private TextView mAccountTier;
    private ImageView mAccountAvatar;
    private TextView mAccountUsedMin;
    private TextView mAccountTotalMin;
    private TextView mDarkModeDescription;
    private TextView mRecordingQuality;
    private TextView mKeepDisplayOn;
    private TextView mLocalStorageOption;
    private TextView mCloudSync;
    private TextView mCloudSyncStatus;
    private TextView mCloudSyncStatusTitle;
    private TextView mWhenToBackupTitle;
    private TextView mWhenToBackup;
    /**
     * Holds the most recently opened sync-status dialog so that onSyncUpdated can refresh its text
     * while it is showing. It stays null until showSyncStatus first runs.
     */
    private SyncStatusDialogFragment mCloudSyncStatusDialog;
    private RelativeLayout mPremiumLayout;
    private TextView mPremiumDescription;
    private Button mPremiumButton;
    private View mPremiumDivider;

    /**
     * Assigned only in showDevelopOptions. updateDevelopUserInfo returns early while this is still
     * null, so authentication events are safe before the panel exists.
     */
    private TextView mDevelopUserInfo;
    private TextView mUserLimits;

    /**
     * Position in the developer panel's variant list. It starts at 0 for every new fragment
     * instance, whatever variant is stored, so the first tap always selects the second entry.
     */
    private int subscriptionExperimentVariantIndex = 0;

    /**
     * Takes no arguments. All displayed state is read from the singletons when the view is created
     * and again on resume.
     */
    public static Main_More_Fragment newInstance() {
        return new Main_More_Fragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from AccountActivity, started with REQUEST_CODE, is treated as a sign-out
        // request and passed to MainActivity. The cast assumes the host activity is always
        // MainActivity.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                ((MainActivity)getActivity()).signOut();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // main layout
        mLayout = (CoordinatorLayout)inflater.inflate(R.layout.fragment_main_more, container, false);
        // Kept in a field so that setAppBarTranslationY and the dark-mode styling can reach the
        // app bar after inflation.
        mAppBarLayout = mLayout.findViewById(R.id.appbar);

        // leave room for the bottom playback control
        if (((MainActivity)getActivity()).isPlaybackControlVisible()) {
            // Bottom padding equal to the small playback component height keeps the last rows from
            // sitting underneath the playback bar. onBottomPlaybackControlVisibilityChanged
            // adjusts this padding later on.
            mLayout.setPadding(0, 0, 0, (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height_small));
        }

        // premium layout
        mPremiumLayout = mLayout.findViewById(R.id.premium_layout);
        // A tap on the whole premium card goes to the offer screen when UserInfoHandler asks for
        // it, and to the regular subscription screen otherwise.
        mPremiumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (UserInfoHandler.getInstance().shouldShowSubscriptionOfferActivity()) {
                    intent = new Intent(getActivity(), SubscriptionOfferActivity.class);
                }
                else {
                    intent =new Intent(getActivity(), SubscriptionActivity.class);
                }
                // Started without asking for a result, so nothing from the subscription screens
                // comes back through onActivityResult.
                getActivity().startActivity(intent);
            }
        });
        mPremiumDescription = mLayout.findViewById(R.id.premium_description);
        // Both checks look for a substring of the active tier id. The recording-length check runs
        // first, so an id that contains both substrings gets the length description, and any other
        // tier keeps the description defined in the layout.
        if (UserInfoHandler.getInstance().activeSubscriptionTierId.contains("strict-recording-length-free")) {
            mPremiumDescription.setText(getString(R.string.tab_settings_subscription_experiment_recording_length_variant_description));
        }
        else if (UserInfoHandler.getInstance().activeSubscriptionTierId.contains("strict-recording-count-free")) {
            mPremiumDescription.setText(getString(R.string.tab_settings_subscription_experiment_recording_count_variant_description));
        }
        mPremiumButton = mLayout.findViewById(R.id.premium_button);
        // The button uses the same routing as the card listener above, so both taps lead to the
        // same destination.
        mPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (UserInfoHandler.getInstance().shouldShowSubscriptionOfferActivity()) {
                    intent = new Intent(getActivity(), SubscriptionOfferActivity.class);
                }
                else {
                    intent =new Intent(getActivity(), SubscriptionActivity.class);
                }
                getActivity().startActivity(intent);
            }
        });
        mPremiumDivider = mLayout.findViewById(R.id.premium_divider);

        // account
        mAccountName = mLayout.findViewById(R.id.account_name);
        mAccountTier = mLayout.findViewById(R.id.account_tier);
        mAccountAvatar = mLayout.findViewById(R.id.account_avatar);
        mAccountLayout = mLayout.findViewById(R.id.account_layout);
        mAccountUsedMin = mLayout.findViewById(R.id.account_used_min_ratio);
        mAccountTotalMin = mLayout.findViewById(R.id.account_total_min);

        // Percentage of the synced-recordings allowance already used. The developer panel treats
        // this total as seconds. For example, 2700 synced against a limit of 3600 gives 2700 *
        // 100.0 / 3600 = 75.0.
        double usedSyncLimit = (SyncHandler.getInstance().getTotalSyncedRecordingsTime()*100.0) /(double) UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT;
        String usedSyncLimitText;
        // Usage above 100 is shown as 100%. With the pattern ##.#, a value of 33.333 prints as
        // 33.3 and 75.0 prints as 75, because a zero fraction is dropped.
        if (usedSyncLimit > 100.0) {
            usedSyncLimitText = new DecimalFormat("##.#").format(100) + "%";
        }
        else {
            usedSyncLimitText = new DecimalFormat("##.#").format(usedSyncLimit) + "%";
        }
        mAccountUsedMin.setText(usedSyncLimitText);
        // The subtitle shows the allowance divided by 60, the unit the debug panel labels as
        // minutes. A limit of 3600 appears there as 60.
        mAccountTotalMin.setText(getString(R.string.tab_settings_subscription_subtitle_default, UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT/60));

        // Light-theme usage colors are chosen here: neutral below 75, amber from 75 up to just
        // under 90, red above 90. The dark-mode block further down sets its own neutral colors and
        // then reapplies the warning colors.
        if (usedSyncLimit < 75) {
            mAccountUsedMin.setTextColor(Color.parseColor("#000000"));
            mAccountTotalMin.setTextColor(Color.parseColor("#595960"));
        }
        else if (usedSyncLimit >= 75 && usedSyncLimit < 90) {
            mAccountUsedMin.setTextColor(Color.parseColor("#e79507"));
            mAccountTotalMin.setTextColor(Color.parseColor("#caa86a"));
        }
        else if (usedSyncLimit > 90) {
            mAccountUsedMin.setTextColor(Color.parseColor("#e72106"));
            mAccountTotalMin.setTextColor(Color.parseColor("#ca6f6a"));
        }

        // dark mode
        TextView darkModeTitle = mLayout.findViewById(R.id.dark_mode_title);
        mDarkModeDescription = mLayout.findViewById(R.id.dark_mode_description);
        // Tapping either the title or the description opens the same dark-mode dialog.
        darkModeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDarkModeDialog();
            }
        });
        mDarkModeDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDarkModeDialog();
            }
        });
        // This label reflects the static DataHandler.IS_DARK_MODE flag at inflation time.
        // onDarkModeChanged keeps it in step afterwards.
        if (DataHandler.IS_DARK_MODE) {
            mDarkModeDescription.setText(getString(R.string.tab_settings_enabled));
        }
        else {
            mDarkModeDescription.setText(getString(R.string.tab_settings_disabled));
        }

        // recording quality
        TextView recordingQualityTitle = mLayout.findViewById(R.id.recording_quality_title);
        recordingQualityTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecordingQualityDialog();
            }
        });
        mRecordingQuality = mLayout.findViewById(R.id.recording_quality);
        mRecordingQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecordingQualityDialog();
            }
        });
        // The stored bitrate chooses the label. See setRecordingQualityText for which values have
        // a label.
        setRecordingQualityText(PreferenceHandler.getInstance().getRecordingQuality(getActivity()));

        // keep display on
        TextView displayOnTitle = mLayout.findViewById(R.id.display_on_title);
        displayOnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeepDisplayOnDialog();
            }
        });
        mKeepDisplayOn = mLayout.findViewById(R.id.display_on);
        mKeepDisplayOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeepDisplayOnDialog();
            }
        });
        // The label is filled from the stored keep-screen-on preference.
        // onKeepDisplayOnOptionSelected later updates it through the same helper.
        setKeepDisplayOnOption(PreferenceHandler.getInstance().isKeepDisplayOnDuringPlayback(getActivity()));

        if (PreferenceHandler.getInstance().isKeepDisplayOnDuringPlayback(getActivity())) {
            mKeepDisplayOn.setText(getString(R.string.tab_settings_enabled));
        }
        else {
            mKeepDisplayOn.setText(getString(R.string.tab_settings_disabled));
        }

        // local storage
        View.OnClickListener localStorageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LocalStorageDialogFragment().show(getActivity().getFragmentManager(), "dialog");
            }
        };
        mLayout.findViewById(R.id.local_storage).setOnClickListener(localStorageListener);
        mLocalStorageOption = mLayout.findViewById(R.id.local_storage_option);
        mLocalStorageOption.setOnClickListener(localStorageListener);
        // Fills in the current public or private option right away instead of waiting for an
        // event.
        onLocalStorageOptionUpdate(null);

        // marketing notifications
        TextView notificationsTitle = mLayout.findViewById(R.id.notifications_title);
        notificationsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NotificationsActivity.class));
            }
        });

        // cloud sync
        TextView cloudSyncTitle = mLayout.findViewById(R.id.cloud_sync_title);
        cloudSyncTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloudSync();
            }
        });
        mCloudSync = mLayout.findViewById(R.id.cloud_sync);
        mCloudSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloudSync();
            }
        });
        // Whether the status and backup-timing rows are visible is decided further down, from
        // sign-in state and the cloud sync preference.
        mCloudSyncStatusTitle = mLayout.findViewById(R.id.cloud_sync_status_title);
        mCloudSyncStatus = mLayout.findViewById(R.id.cloud_sync_status);
        mCloudSyncStatusTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncStatus();
            }
        });
        mCloudSyncStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncStatus();
            }
        });
        mWhenToBackupTitle = mLayout.findViewById(R.id.when_to_backup_title);
        mWhenToBackup = mLayout.findViewById(R.id.when_to_backup_status);

        // The true case of the stored preference means Wi-Fi only. onSelectedNetworkOption uses
        // the same mapping when the dialog returns a choice.
        if (PreferenceHandler.getInstance().isWifiOnlyFileSync(getActivity())) {
            mWhenToBackup.setText(getString(R.string.tab_settings_wifi));
        }
        else {
            mWhenToBackup.setText(getString(R.string.tab_settings_wifi_and_data_plan));
        }

        mWhenToBackupTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncOptions();
            }
        });
        mWhenToBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncOptions();
            }
        });

        // Signed-in users get a tappable account row that opens AccountActivity for a result.
        // Signed-out users get no listener here; onAuthenticationStateChanged adds one after a
        // later sign-in.
        if (DataHandler.getInstance().getUserModel().isAuthenticated) {
            mAccountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AccountActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            });

            // The status and backup-timing rows appear only when cloud sync is on. In that case
            // the status text is built from SyncHandler's state; otherwise all four dependent
            // views are hidden.
            if (PreferenceHandler.getInstance().isCloudSyncEnabled(getActivity())) {
                mCloudSync.setText(getString(R.string.tab_settings_enabled));

                // A sync state other than the three handled below leaves this text empty and its
                // color neutral.
                String syncText = "";
                boolean syncStatusIsError = false;
                // While syncing, the queue size chooses singular or plural text. For example, a
                // queue of 3 uses the plural string formatted with 3.
                if (SyncHandler.getInstance().getSyncState() == SyncHandler.State.IN_PROGRESS) {
                    if (SyncHandler.getInstance().getRecordingQueueSize() == 1) {
                        syncText = getString(R.string.tab_settings_recording_syncing_in_progress_one);
                    }
                    else {
                        syncText = getString(R.string.tab_settings_recording_syncing_in_progress_more, SyncHandler.getInstance().getRecordingQueueSize());
                    }
                }
                else if (SyncHandler.getInstance().getSyncState() == SyncHandler.State.STOPPED) {
                    // A stopped sync is reported as hitting the limit, and flagged as an error so
                    // it turns red, only when the synced total is strictly greater than the
                    // allowance. A total equal to the limit shows the plain stopped text.
                    if (UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT < SyncHandler.getInstance().getTotalSyncedRecordingsTime()) {
                        syncText = getString(R.string.tab_settings_recording_syncing_limit);
                        syncStatusIsError = true;
                    }
                    else {
                        syncText = getString(R.string.tab_settings_recording_syncing_stopped);
                        syncStatusIsError = false;
                    }
                }
                else if (SyncHandler.getInstance().getSyncState() == SyncHandler.State.FINISHED) {
                    syncText = getString(R.string.tab_settings_recording_syncing_finished);
                }

                // Status and backup rows are made visible in this branch because the signed-out
                // and sync-off branches hide them.
                mCloudSyncStatusTitle.setVisibility(View.VISIBLE);
                mCloudSyncStatus.setVisibility(View.VISIBLE);
                mCloudSyncStatus.setText(syncText);
                if (syncStatusIsError) {
                    mCloudSyncStatus.setTextColor(Color.parseColor("#f44336"));
                }
                else {
                    mCloudSyncStatus.setTextColor(Color.parseColor("#595960"));
                }
                mWhenToBackupTitle.setVisibility(View.VISIBLE);
                mWhenToBackup.setVisibility(View.VISIBLE);
            }
            else {
                mCloudSync.setText(getString(R.string.tab_settings_disabled));

                mCloudSyncStatusTitle.setVisibility(View.GONE);
                mCloudSyncStatus.setVisibility(View.GONE);
                mWhenToBackupTitle.setVisibility(View.GONE);
                mWhenToBackup.setVisibility(View.GONE);
            }

            mAccountName.setText(DataHandler.getInstance().getUserModel().displayName);
            // With subscriptions enabled, the second line shows the tier name; otherwise it shows
            // the account email. onResume makes the same choice every time the screen returns.
            if (UserInfoHandler.getInstance().isSubscriptionEnabled) {
                mAccountTier.setText(UserInfoHandler.getInstance().activeSubscriptionTierName);
            }
            else {
                mAccountTier.setText(DataHandler.getInstance().getUserModel().accountEmail);
            }

            // Picasso loads the photo asynchronously, crops it to a circle and falls back to the
            // account icon if loading fails. Exceptions thrown while building the request are only
            // reported to Crashlytics, so the screen still opens.
            try {
                Picasso.with(getContext())
                        .load(DataHandler.getInstance().getUserModel().photoUrl)
                        .transform(new CropCircleTransformation())
                        .error(R.drawable.ic_account_circle_purple_24dp)
                        .into(mAccountAvatar);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        else {
            // Signed-out state: the tier line is blank, the avatar is hidden, cloud sync reads as
            // disabled and its dependent rows are hidden.
            mAccountName.setText(getString(R.string.tab_settings_not_logged_in));
            mAccountTier.setText("");
            mAccountAvatar.setVisibility(View.GONE);
            mCloudSync.setText(getString(R.string.tab_settings_disabled));

            mCloudSyncStatusTitle.setVisibility(View.GONE);
            mCloudSyncStatus.setVisibility(View.GONE);
            mWhenToBackupTitle.setVisibility(View.GONE);
            mWhenToBackup.setVisibility(View.GONE);
        }

        // help
        TextView onboardingRecording = mLayout.findViewById(R.id.onboarding_recording);
        // Each help entry opens the card onboarding screen at a named card through
        // openOnboardingPage, which also logs the tap.
        onboardingRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnboardingPage("first_recording");
            }
        });

        TextView onboardingEditRecording = mLayout.findViewById(R.id.onboarding_edit_recording);
        onboardingEditRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnboardingPage("edit_recording");
            }
        });

        TextView onboardingKeyMoments = mLayout.findViewById(R.id.onboarding_key_moments);
        onboardingKeyMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnboardingPage("key_moments");
            }
        });

        TextView onboardingOneTapRecording = mLayout.findViewById(R.id.onboarding_one_tap_recording);
        onboardingOneTapRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnboardingPage("recording_widgets");
            }
        });

        TextView onboardingCloudSync = mLayout.findViewById(R.id.onboarding_cloud_sync);
        onboardingCloudSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnboardingPage("sign_in");
            }
        });

        TextView shareApp = mLayout.findViewById(R.id.share_app);
        // When the static flag is off, the referral entry is hidden completely rather than only
        // disabled.
        if (DataHandler.SHOW_REFER_AND_EARN) {
            shareApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ReferralActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        }
        else {
            shareApp.setVisibility(View.GONE);
        }

        // share
        TextView rateButton = mLayout.findViewById(R.id.rate_button);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The display is logged before the dialog appears. The same source tag is passed
                // to the dialog itself.
                AnalyticsHandler.getInstance().logFeedbackComponentDisplayed("more_tab");

                RateDialogFragment fragment = RateDialogFragment.newInstance("more_tab");
                fragment.show(getActivity().getFragmentManager(), "dialog");
            }
        });

        TextView feedbackButton = mLayout.findViewById(R.id.feedback_button);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Version name and version code from the package manager are placed in the
                    // email body so the feedback identifies the installed build.
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

                    String email = "feedback@echovale.example";
                    // Seconds since the epoch are appended to the subject, giving each message its
                    // own number.
                    String subject = "Feedback Echovale Android app #"+String.valueOf((System.currentTimeMillis()/1000));
                    String body = "Dear Echovale Team, \n"+
                            "After downloading and using your app (v" + pInfo.versionName + " " + pInfo.versionCode + "), I'd like " +
                            "to provide the following feedback: ";

                    // Subject and body are percent-encoded with Uri.encode, so spaces, newlines
                    // and the '#' in the subject stay inside the mailto query string.
                    String uriText = "mailto:" + email +
                            "?subject=" + Uri.encode(subject) +
                            "&body=" + Uri.encode(body);
                    Uri uri = Uri.parse(uriText);

                    Intent intent = new Intent();
                    // ACTION_SENDTO with mailto data limits the choice of handlers to apps that
                    // take email addresses.
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(uri);
                    startActivity(intent);
                }
                catch (Exception e){
                    // Catches both a failed package lookup and the case where no app handles the
                    // intent. The error goes to Crashlytics and the tap has no visible effect.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // follow us
        TextView twitter = mLayout.findViewById(R.id.twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each social link logs which network was opened, then passes the page address to
                // whichever app handles ACTION_VIEW.
                AnalyticsHandler.getInstance().logSocialMediaPageOpened("twitter");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://twitter.com/echovaleapp"));
                startActivity(intent);
            }
        });
        TextView facebook = mLayout.findViewById(R.id.facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHandler.getInstance().logSocialMediaPageOpened("facebook");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/echovaleapp/"));
                startActivity(intent);
            }
        });
        TextView instagram = mLayout.findViewById(R.id.instagram);
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHandler.getInstance().logSocialMediaPageOpened("instagram");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.instagram.com/echovale_app/"));
                startActivity(intent);
            }
        });

        // about
        TextView about = mLayout.findViewById(R.id.about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about, privacy and terms entries open web pages with a plain ACTION_VIEW
                // intent and, unlike the social links, log nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://echovale.example/about.html"));
                startActivity(intent);
            }
        });
        TextView privacy = mLayout.findViewById(R.id.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://echovale.example/privacy.html"));
                startActivity(intent);
            }
        });
        TextView termsOfService = mLayout.findViewById(R.id.terms_of_service);
        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.echovale.example/terms-of-services"));
                startActivity(intent);
            }
        });
        TextView appVersionName = mLayout.findViewById(R.id.app_version_name);

        // The version label is a fixed string. It is not read from the package info that the
        // feedback handler uses.
        String appVersionString = "v0.9.8.4";
        appVersionName.setText(appVersionString);

        // Dark-mode styling runs after every row is set up and overrides the light colors chosen
        // above. It has to stay at the end of onCreateView for that reason.
        if (DataHandler.IS_DARK_MODE) {
            // The background color depends on the DARK_MODE_VARIANT name. A variant other than the
            // three listed keeps the layout's own background, while the text colors below still
            // switch.
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                mLayout.setBackgroundColor(Color.parseColor("#16191e"));
                mAppBarLayout.setBackgroundColor(Color.parseColor("#16191e"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                mLayout.setBackgroundColor(Color.parseColor("#0a0018"));
                mAppBarLayout.setBackgroundColor(Color.parseColor("#0a0018"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                mLayout.setBackgroundColor(Color.parseColor("#000000"));
                mAppBarLayout.setBackgroundColor(Color.parseColor("#000000"));
            }

            ((TextView)mLayout.findViewById(R.id.title)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView)mLayout.findViewById(R.id.premium_title)).setTextColor(Color.parseColor("#3F51B5"));
            ((TextView)mLayout.findViewById(R.id.premium_description)).setTextColor(Color.parseColor("#7f838b"));
            (mLayout.findViewById(R.id.premium_divider)).setBackgroundColor(Color.parseColor("#333333"));
            ((TextView)mLayout.findViewById(R.id.account_title)).setTextColor(Color.parseColor("#e6e6e6"));
            // Usage text is first reset to white and grey. Amber or red is then reapplied for the
            // same ranges as the light-theme check, so the warning colors survive the theme
            // change.
            mAccountName.setTextColor(Color.parseColor("#ffffff"));
            mAccountTier.setTextColor(Color.parseColor("#7f838b"));
            mAccountUsedMin.setTextColor(Color.parseColor("#ffffff"));
            mAccountTotalMin.setTextColor(Color.parseColor("#7f838b"));
            if (usedSyncLimit >= 75 && usedSyncLimit < 90) {
                mAccountUsedMin.setTextColor(Color.parseColor("#e79507"));
                mAccountTotalMin.setTextColor(Color.parseColor("#caa86a"));
            }
            else if (usedSyncLimit > 90) {
                mAccountUsedMin.setTextColor(Color.parseColor("#e72106"));
                mAccountTotalMin.setTextColor(Color.parseColor("#ca6f6a"));
            }
            (mLayout.findViewById(R.id.account_divider)).setBackgroundColor(Color.parseColor("#333333"));
            darkModeTitle.setTextColor(Color.parseColor("#ffffff"));
            mDarkModeDescription.setTextColor(Color.parseColor("#7f838b"));
            recordingQualityTitle.setTextColor(Color.parseColor("#ffffff"));
            mRecordingQuality.setTextColor(Color.parseColor("#7f838b"));
            displayOnTitle.setTextColor(Color.parseColor("#ffffff"));
            mKeepDisplayOn.setTextColor(Color.parseColor("#7f838b"));
            notificationsTitle.setTextColor(Color.parseColor("#ffffff"));
            (mLayout.findViewById(R.id.general_divider)).setBackgroundColor(Color.parseColor("#333333"));
            ((TextView)mLayout.findViewById(R.id.cloud_back_up_and_sync_title)).setTextColor(Color.parseColor("#e6e6e6"));
            cloudSyncTitle.setTextColor(Color.parseColor("#ffffff"));
            mCloudSync.setTextColor(Color.parseColor("#7f838b"));
            mCloudSyncStatusTitle.setTextColor(Color.parseColor("#ffffff"));
            mCloudSyncStatus.setTextColor(Color.parseColor("#7f838b"));
            mWhenToBackupTitle.setTextColor(Color.parseColor("#ffffff"));
            mWhenToBackup.setTextColor(Color.parseColor("#7f838b"));
            (mLayout.findViewById(R.id.cloud_back_up_and_sync_divider)).setBackgroundColor(Color.parseColor("#333333"));
            ((TextView)mLayout.findViewById(R.id.local_storage)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView)mLayout.findViewById(R.id.local_storage_option)).setTextColor(Color.parseColor("#7f838b"));
            ((TextView)mLayout.findViewById(R.id.help_title)).setTextColor(Color.parseColor("#9b9b9b"));
            onboardingRecording.setTextColor(Color.parseColor("#ffffff"));
            onboardingEditRecording.setTextColor(Color.parseColor("#ffffff"));
            onboardingKeyMoments.setTextColor(Color.parseColor("#ffffff"));
            onboardingOneTapRecording.setTextColor(Color.parseColor("#ffffff"));
            onboardingCloudSync.setTextColor(Color.parseColor("#ffffff"));
            (mLayout.findViewById(R.id.help_divider)).setBackgroundColor(Color.parseColor("#333333"));
            ((TextView)mLayout.findViewById(R.id.share_title)).setTextColor(Color.parseColor("#e6e6e6"));
            rateButton.setTextColor(Color.parseColor("#ffffff"));
            feedbackButton.setTextColor(Color.parseColor("#ffffff"));
            shareApp.setTextColor(Color.parseColor("#ffffff"));
            (mLayout.findViewById(R.id.share_divider)).setBackgroundColor(Color.parseColor("#333333"));
            ((TextView)mLayout.findViewById(R.id.follow_us_title)).setTextColor(Color.parseColor("#9b9b9b"));
            twitter.setTextColor(Color.parseColor("#ffffff"));
            facebook.setTextColor(Color.parseColor("#ffffff"));
            instagram.setTextColor(Color.parseColor("#ffffff"));
            (mLayout.findViewById(R.id.follow_us_divider)).setBackgroundColor(Color.parseColor("#333333"));
            ((TextView)mLayout.findViewById(R.id.about_title)).setTextColor(Color.parseColor("#e6e6e6"));
            about.setTextColor(Color.parseColor("#ffffff"));
            privacy.setTextColor(Color.parseColor("#ffffff"));
            termsOfService.setTextColor(Color.parseColor("#ffffff"));
            appVersionName.setTextColor(Color.parseColor("#7f838b"));
        }

        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With subscriptions enabled, the premium card and divider are hidden for subscribed
        // users. With subscriptions disabled they are hidden for everyone and the email takes the
        // place of the tier name. This method never makes them visible again.
        if (UserInfoHandler.getInstance().isSubscriptionEnabled) {
            if (UserInfoHandler.getInstance().isUserSubscribed()) {
                mPremiumLayout.setVisibility(View.GONE);
                mPremiumDivider.setVisibility(View.GONE);
            }

            mAccountTier.setText(UserInfoHandler.getInstance().activeSubscriptionTierName);

            // Recomputed on every resume because the synced total can change while the screen is
            // away. It uses the same formula and 100% clamp as onCreateView.
            double usedSyncLimit = (SyncHandler.getInstance().getTotalSyncedRecordingsTime() * 100.0) / (double) UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT;

            String usedSyncLimitText = "";
            if (usedSyncLimit > 100.0) {
                usedSyncLimitText = new DecimalFormat("##.#").format(100) + "%";
            } else {
                usedSyncLimitText = new DecimalFormat("##.#").format(usedSyncLimit) + "%";
            }
            // Asks SyncHandler to re-check the limit state. The percentage shown was already
            // computed before this call and is not affected by it.
            SyncHandler.getInstance().checkSyncLimitState();
            mAccountUsedMin.setText(usedSyncLimitText);
            mAccountTotalMin.setText(getString(R.string.tab_settings_subscription_subtitle_default, UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT / 60));
            // Color ranges on resume: neutral below 75, taken from the dark-mode flag; amber from
            // 75 up to just under 100; red from 100. A value of 95 is therefore amber here.
            if (usedSyncLimit < 75) {
                if (DataHandler.IS_DARK_MODE) {
                    mAccountUsedMin.setTextColor(Color.parseColor("#ffffff"));
                    mAccountTotalMin.setTextColor(Color.parseColor("#7f838b"));
                } else {
                    mAccountUsedMin.setTextColor(Color.parseColor("#000000"));
                    mAccountTotalMin.setTextColor(Color.parseColor("#595960"));
                }
            } else if (usedSyncLimit >= 75 && usedSyncLimit < 100) {
                mAccountUsedMin.setTextColor(Color.parseColor("#e79507"));
                mAccountTotalMin.setTextColor(Color.parseColor("#caa86a"));
            } else if (usedSyncLimit >= 100) {
                mAccountUsedMin.setTextColor(Color.parseColor("#e72106"));
                mAccountTotalMin.setTextColor(Color.parseColor("#ca6f6a"));
            }
        }
        else {
            mAccountTier.setText(DataHandler.getInstance().getUserModel().accountEmail);

            mPremiumLayout.setVisibility(View.GONE);
            mPremiumDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void setAppBarTranslationY(float translationY) {
        // Shifts only the app bar vertically. The rest of the layout stays where it is.
        mAppBarLayout.setTranslationY(translationY);
    }

    /**
     * Logs the open with the card name and this tab as the source, then starts
     * CardOnboardingActivity with both as extras. Cards used here are first_recording,
     * edit_recording, key_moments, recording_widgets and sign_in.
     */
    private void openOnboardingPage(String onboardingCard) {
        AnalyticsHandler.getInstance().logOnboardingClicked(onboardingCard, "open", "more_tab");
        Intent intent = new Intent(getActivity(), CardOnboardingActivity.class);
        intent.putExtra("onboardingCard", onboardingCard);
        intent.putExtra("initiating_place", "more_tab");
        getActivity().startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so the @Subscribe handlers run only while the
        // fragment is started. Events posted while it is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop reverses the order used in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onBottomPlaybackControlVisibilityChanged(Event_BottomPlaybackControlVisibilityChanged event_bottomPlaybackControlVisibilityChanged) {
        // A hidden control removes the bottom padding. A visible one restores the same dimension
        // used in onCreateView.
        if (!event_bottomPlaybackControlVisibilityChanged.isVisible()) {
            mLayout.setPadding(0, 0, 0, 0);
        }
        else {
            mLayout.setPadding(0, 0, 0, (int)getContext().getResources().getDimension(R.dimen.bottom_playback_component_height_small));
        }
    }

    @Subscribe
    public void onAuthenticationStateChanged(Event_AuthenticationStateChange event_authenticationStateChange) {
        // Only state 1 (signed in) and state 3 (signed out) change the views. Any other value goes
        // straight to the developer-panel refresh.
        switch (event_authenticationStateChange.getAuthenticationState()) {
            // logged in
            case 1:
                mAccountName.setText(DataHandler.getInstance().getUserModel().displayName);
                // Right after sign-in the second line shows the email even if subscriptions are
                // enabled. onResume may later replace it with the tier name.
                mAccountTier.setText(DataHandler.getInstance().getUserModel().accountEmail);
                mAccountAvatar.setVisibility(View.VISIBLE);
                mAccountLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });

                try {
                    Picasso.with(getContext())
                            .load(DataHandler.getInstance().getUserModel().photoUrl)
                            .transform(new CropCircleTransformation())
                            .error(R.drawable.ic_account_circle_purple_24dp)
                            .into(mAccountAvatar);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // With cloud sync on, the status text is cleared rather than rebuilt;
                // onSyncUpdated fills it in when a sync event arrives. The status title and value
                // visibility is not changed in this branch.
                if (PreferenceHandler.getInstance().isCloudSyncEnabled(getActivity())) {
                    mCloudSync.setText(getString(R.string.tab_settings_enabled));
                    mCloudSyncStatus.setText("");
                    mWhenToBackupTitle.setVisibility(View.VISIBLE);
                    mWhenToBackup.setVisibility(View.VISIBLE);
                }
                else {
                    mCloudSync.setText(getString(R.string.tab_settings_disabled));
                }

                break;
            // logged out
            case 3:
                // Sign-out resets the name and the sync rows. The tier text, avatar and
                // account-row listener are left as they were.
                mAccountName.setText(getString(R.string.tab_settings_not_logged_in));
                mCloudSync.setText(getString(R.string.tab_settings_disabled));

                mCloudSyncStatusTitle.setVisibility(View.GONE);
                mCloudSyncStatus.setVisibility(View.GONE);
                mWhenToBackupTitle.setVisibility(View.GONE);
                mWhenToBackup.setVisibility(View.GONE);
                break;
        }

        // Runs for every authentication state and refreshes the developer panel's user details if
        // that panel has been set up.
        updateDevelopUserInfo();
    }

    private void showDarkModeDialog() {
        DarkModeDialogFragment darkModeDialogFragment = DarkModeDialogFragment.newInstance();
        darkModeDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Subscribe
    public void onDarkModeChanged(Event_DarkModeChanged event_darkModeChanged) {
        // Reads the static flag rather than the event, so the flag must already hold the new value
        // when the event is posted.
        if (DataHandler.IS_DARK_MODE) {
            mDarkModeDescription.setText(getString(R.string.tab_settings_enabled));
        }
        else {
            mDarkModeDescription.setText(getString(R.string.tab_settings_disabled));
        }
    }

    private void showRecordingQualityDialog() {
        // The stored bitrate is passed to the dialog. This fragment becomes its target with
        // request code 300, the same code every target-fragment dialog here uses, and the choice
        // returns through onRecordQualitySelected.
        RecordingQualityDialogFragment recordingQualityDialogFragment = RecordingQualityDialogFragment.newInstance(PreferenceHandler.getInstance().getRecordingQuality(getContext()));
        recordingQualityDialogFragment.setTargetFragment(this, 300);
        recordingQualityDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private void showKeepDisplayOnDialog() {
        // Passes the current keep-screen-on flag. The answer comes back through
        // onKeepDisplayOnOptionSelected.
        KeepDisplayOnDialogFragment keepDisplayOnDialogFragment = KeepDisplayOnDialogFragment.newInstance(PreferenceHandler.getInstance().isKeepDisplayOnDuringPlayback(getContext()));
        keepDisplayOnDialogFragment.setTargetFragment(this, 300);
        keepDisplayOnDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private void showCloudSync() {
        // Signed-out users get the sign-in dialog instead of the sync toggle, so from this screen
        // cloud sync can be switched on only after signing in.
        if (DataHandler.getInstance().isUserSignedIn()) {
            CloudSyncDialogFragment cloudSyncDialogFragment = CloudSyncDialogFragment.newInstance(PreferenceHandler.getInstance().isCloudSyncEnabled(getActivity()));
            cloudSyncDialogFragment.setTargetFragment(this, 300);
            cloudSyncDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
        else {
            SignInDialogFragment signInDialogFragment = new SignInDialogFragment();
            signInDialogFragment.show(getActivity().getFragmentManager(), "dialog");
        }
    }

    private void showSyncStatus() {
        // A new dialog instance replaces the stored one on every tap, so onSyncUpdated targets the
        // most recently opened status dialog.
        mCloudSyncStatusDialog = SyncStatusDialogFragment.newInstance();
        mCloudSyncStatusDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private void showSyncOptions() {
        // Passes the current Wi-Fi-only flag. The answer comes back through
        // onSelectedNetworkOption.
        WhenToSyncDialogFragment whenToSyncDialogFragment = WhenToSyncDialogFragment.newInstance(PreferenceHandler.getInstance().isWifiOnlyFileSync(getContext()));
        whenToSyncDialogFragment.setTargetFragment(this, 300);
        whenToSyncDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Subscribe
    public void onSyncUpdated(Event_SyncUpdated event_syncUpdated) {
        // The update is posted to the UI thread because sync events may be posted from a
        // background thread. EventBus's default mode delivers on the posting thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While syncing, the text is built from literal English strings with the queue
                // count, e.g. 4 gives four recordings left. A stopped state always shows the plain
                // stopped text, with no limit check and no color change.
                if (DataHandler.getInstance().getUserModel().isAuthenticated) {
                    String syncText = "";
                    if (SyncHandler.getInstance().getSyncState() == SyncHandler.State.IN_PROGRESS) {
                        if (SyncHandler.getInstance().getRecordingQueueSize() == 1) {
                            syncText = "Syncing is in progress 1 recording left";
                        }
                        else {
                            syncText = "Syncing is in progress " + SyncHandler.getInstance().getRecordingQueueSize() + " recordings left";
                        }
                    }
                    else if (SyncHandler.getInstance().getSyncState() == SyncHandler.State.STOPPED) {
                        syncText = getString(R.string.tab_settings_recording_syncing_stopped);
                    }
                    else if (SyncHandler.getInstance().getSyncState() == SyncHandler.State.FINISHED) {
                        syncText = getString(R.string.tab_settings_recording_syncing_finished);
                    }

                    mCloudSyncStatus.setText(syncText);
                }
                else {
                    // When signed out, a sign-in prompt is written into the status row.
                    mCloudSyncStatus.setText("Please sign-in to enable cloud sync");
                }

                // The open status dialog is asked to refresh only if one exists and is currently
                // visible.
                if (mCloudSyncStatusDialog != null && mCloudSyncStatusDialog.isVisible()) {
                    mCloudSyncStatusDialog.updateStatusText();
                }
            }
        });
    }

    @Subscribe
    public void onUserLimitsUpdated(Event_UserLimitsUpdated event_userLimitsUpdated) {
    }

    @Override
    public void onSelectedCloudSync(boolean cloudSync) {
        // Saves the choice first, then shows or hides the status and backup-timing rows. Turning
        // sync on also asks SyncHandler to check its queue.
        PreferenceHandler.getInstance().setCloudSyncEnabled(getActivity(), cloudSync);

        if (cloudSync) {
            mCloudSync.setText(getString(R.string.tab_settings_enabled));

            mCloudSyncStatusTitle.setVisibility(View.VISIBLE);
            mCloudSyncStatus.setVisibility(View.VISIBLE);
            mWhenToBackupTitle.setVisibility(View.VISIBLE);
            mWhenToBackup.setVisibility(View.VISIBLE);

            SyncHandler.getInstance().checkSyncQueue();
        }
        else {
            mCloudSync.setText(getString(R.string.tab_settings_disabled));

            mCloudSyncStatusTitle.setVisibility(View.GONE);
            mCloudSyncStatus.setVisibility(View.GONE);
            mWhenToBackupTitle.setVisibility(View.GONE);
            mWhenToBackup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectedNetworkOption(boolean selectedNetworkOption) {
        // true means Wi-Fi only, matching the mapping in onCreateView. Only the label changes
        // here; nothing is saved.
        if (selectedNetworkOption) {
            mWhenToBackup.setText(getString(R.string.tab_settings_wifi));
        }
        else {
            mWhenToBackup.setText(getString(R.string.tab_settings_wifi_and_data_plan));
        }
    }

    @Override
    public void onRecordQualitySelected(int bitRate) {
        // Only relabels the row with the returned bitrate; nothing is saved here.
        setRecordingQualityText(bitRate);
    }

    @Override
    public void onKeepDisplayOnOptionSelected(boolean option) {
        // Only relabels the row with the returned option; nothing is saved here.
        setKeepDisplayOnOption(option);
    }

    private void setRecordingQualityText(int bitRate) {
        // Only 256000, 128000 and 96000 have labels (high, medium and low). Any other bitrate
        // leaves the previous text unchanged.
        switch (bitRate) {
            case 256000:
                mRecordingQuality.setText(getString(R.string.tab_settings_recording_quality_high));
                break;
            case 128000:
                mRecordingQuality.setText(getString(R.string.tab_settings_recording_quality_medium));
                break;
            case 96000:
                mRecordingQuality.setText(getString(R.string.tab_settings_recording_quality_low));
                break;
        }
    }

    @Subscribe
    public void onLocalStorageOptionUpdate(Event_LocalStorageOptionUpdate event) {
        // Picks the public or private label from the user model. The event argument is never read,
        // which is why onCreateView can call this with null.
        mLocalStorageOption.setText(DataHandler.getInstance().getUserModel().isLocalStoragePublic
                ? R.string.local_storage_public_title : R.string.local_storage_private_title);
    }

    private void setKeepDisplayOnOption(boolean option) {
        // Shared by onCreateView and the dialog callback so both use the same enabled and disabled
        // wording.
        if (option) {
            mKeepDisplayOn.setText(getString(R.string.tab_settings_enabled));
        }
        else {
            mKeepDisplayOn.setText(getString(R.string.tab_settings_disabled));
        }
    }

    private void showDevelopOptions() {
        // Reveals the hidden developer section, then fills and wires its rows. Assigning
        // mDevelopUserInfo here is what lets updateDevelopUserInfo run later.
        RelativeLayout mDevelopLayout = mLayout.findViewById(R.id.develop_layout);
        mDevelopLayout.setVisibility(View.VISIBLE);

        mDevelopUserInfo = mLayout.findViewById(R.id.user_info);
        updateDevelopUserInfo();
        mDevelopUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying happens only while signed in. It puts the Firebase user's photo URL on
                // the clipboard as plain text and confirms with a toast.
                if (DataHandler.getInstance().getUserModel().isAuthenticated) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard
                    ClipData clip = ClipData.newPlainText("user avatar url", DataHandler.getInstance().getFirebaseUser().getPhotoUrl().toString());
                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "user avatar url copied", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mUserLimits = mLayout.findViewById(R.id.user_limits);
        TextView usedUserLimits = mLayout.findViewById(R.id.used_user_limits);
        // Limits and usage appear only when UserInfoHandler returns a non-empty limits string.
        // Usage shows whole minutes, raw seconds and the album count.
        if (!TextUtils.isEmpty(UserInfoHandler.getInstance().getUserLimitsString())) {
            mUserLimits.setText(UserInfoHandler.getInstance().getUserLimitsString());

            usedUserLimits.setText("Total recording minutes: " +
                    (SyncHandler.getInstance().getTotalSyncedRecordingsTime()/60) +
                    " (total seconds: " + SyncHandler.getInstance().getTotalSyncedRecordingsTime() + ")\n" +
                    "Album count: " +
                    DataHandler.getInstance().getAlbumModels().size());
        }

        TextView mSubscriptionsEnabled = mLayout.findViewById(R.id.subscription_enabled);
        if (UserInfoHandler.getInstance().isSubscriptionEnabled) {
            mSubscriptionsEnabled.setText("Subscriptions: Enabled");
        }
        else {
            mSubscriptionsEnabled.setText("Subscriptions: Disabled");
        }
        mSubscriptionsEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the in-memory subscription flag on UserInfoHandler and relabels the row.
                // Other rows pick up the change on their next refresh, such as onResume.
                UserInfoHandler.getInstance().isSubscriptionEnabled = !UserInfoHandler.getInstance().isSubscriptionEnabled;
                if (UserInfoHandler.getInstance().isSubscriptionEnabled) {
                    mSubscriptionsEnabled.setText("Subscriptions: Enabled");
                }
                else {
                    mSubscriptionsEnabled.setText("Subscriptions: Disabled");
                }
            }
        });

        TextView mSubscriptionSkus = mLayout.findViewById(R.id.subscription_options);
        String skus = "";
        // Each premium SKU becomes one line of id and price. An empty list leaves the text empty
        // and skips the click handler below.
        for (SkuDetails skuDetails : GooglePlayBillingHandler.getInstance().getPremiumSkuDetails()) {
            skus += skuDetails.getSku() + " " + skuDetails.getPrice() + "\n";
        }
        mSubscriptionSkus.setText(skus);
        if (!TextUtils.isEmpty(skus)) {
            mSubscriptionSkus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    if (UserInfoHandler.getInstance().shouldShowSubscriptionOfferActivity()) {
                        intent = new Intent(getActivity(), SubscriptionOfferActivity.class);
                    }
                    else {
                        intent =new Intent(getActivity(), SubscriptionActivity.class);
                    }
                    getActivity().startActivity(intent);
                }
            });
        }

        // A tap copies whatever the text holds at that moment: the token, a failure message, or
        // the layout's initial text if the lookup has not finished.
        TextView fcmToken = mLayout.findViewById(R.id.fcm_info);
        fcmToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataHandler.getInstance().getUserModel().isAuthenticated) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard
                    ClipData clip = ClipData.newPlainText("token", fcmToken.getText().toString());
                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "token copied", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The token lookup is asynchronous. On completion the listener writes the token, or writes
        // the exception if the task failed.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            fcmToken.setText("Token getInstanceId failed " + task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        fcmToken.setText(token);
                    }
                });

        TextView resetOnboarding = mLayout.findViewById(R.id.reset_onboarding);
        TextView showDebugInfo = mLayout.findViewById(R.id.show_debug_info);
        TextView restartApp = mLayout.findViewById(R.id.restart_app);

        // Clears the onboarding-displayed flag, sets the session count to 0 and makes the restart
        // entry visible.
        resetOnboarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartApp.setVisibility(View.VISIBLE);
                PreferenceHandler.getInstance().setIsOnboardingDisplayed(getContext(), false);
                PreferenceHandler.getInstance().setSessionNum(getContext(), 0);
            }
        });

        TextView resetOnboardingCards = mLayout.findViewById(R.id.reset_onboarding_cards);
        resetOnboardingCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the onboarding card index back to 0.
                PreferenceHandler.getInstance().setOnboardingCardIndex(getContext(), 0);
            }
        });

        if (PreferenceHandler.getInstance().showDebugInfo(getContext())) {
            showDebugInfo.setText("Hide debug info");
        }
        else {
            showDebugInfo.setText("Show debug info");
        }

        showDebugInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored flag, then reads it back to choose the label, so the label
                // always matches what was saved.
                PreferenceHandler.getInstance().setShowDebugInfo(getContext(), !PreferenceHandler.getInstance().showDebugInfo(getContext()));
                if (PreferenceHandler.getInstance().showDebugInfo(getContext())) {
                    showDebugInfo.setText("Hide debug info");
                }
                else {
                    showDebugInfo.setText("Show debug info");
                }
            }
        });

        TextView changeAudioSource = mLayout.findViewById(R.id.change_audio_source);
        // The label starts at MIC whatever the current index is. It is updated only after the
        // first tap.
        changeAudioSource.setText("Current Audio source: MIC");
        changeAudioSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index advances cyclically: with 4 sources and index 3, (3 + 1) % 4 gives 0.
                // The selected source is applied, then named using the MediaRecorder.AudioSource
                // values 0, 1, 5 and 6; any other value shows undefined.
                DataHandler.getInstance().currentAudioSourceIndex =
                        (DataHandler.getInstance().currentAudioSourceIndex + 1) % DataHandler.getInstance().getAudioSources().length;

                DataHandler.getInstance().setAudioSource(DataHandler.getInstance().getAudioSources()[DataHandler.getInstance().currentAudioSourceIndex]);

                String audioSourceText = "";
                switch (DataHandler.getInstance().getAudioSources()[DataHandler.getInstance().currentAudioSourceIndex]) {
                    case 0:
                        audioSourceText = "DEFAULT";
                        break;
                    case 1:
                        audioSourceText = "MIC";
                        break;
                    case 5:
                        audioSourceText = "CAMCORDER";
                        break;
                    case 6:
                        audioSourceText = "VOICE RECOGNITION";
                        break;
                    default:
                        audioSourceText = "undefined";
                        break;
                }

                changeAudioSource.setText("Current Audio source: " + audioSourceText);
            }
        });

        // Subscription Experiment Variant manipulation
        ArrayList<String> variants = new ArrayList<>();
        variants.add("control");
        variants.add("standard-limit-ea3");
        variants.add("prod behaviour");
        variants.add("standard-limit-ea4");
        variants.add("standard-limit-ea5");
        TextView subscriptionExperimentVariant = mLayout.findViewById(R.id.subscription_experiment_variant);
        subscriptionExperimentVariant.setText("Subscription Experiment Variant: " + PreferenceHandler.getInstance().getSubscriptionExperimentVariant(getContext()));
        subscriptionExperimentVariant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From index 4, (4 + 1) % 5 wraps back to 0, which is control.
                subscriptionExperimentVariantIndex =
                        (subscriptionExperimentVariantIndex + 1) % variants.size();

                subscriptionExperimentVariant.setText("Subscription Experiment Variant: " + variants.get(subscriptionExperimentVariantIndex));

                PreferenceHandler.getInstance().setSubscriptionExperimentVariant(getContext(), variants.get(subscriptionExperimentVariantIndex));
            }
        });

        // The same dark-mode override as in onCreateView, applied to the developer rows.
        if (DataHandler.IS_DARK_MODE) {
            ((TextView)mLayout.findViewById(R.id.develop_title)).setTextColor(Color.parseColor("#9b9b9b"));
            ((TextView)mLayout.findViewById(R.id.user_info_title)).setTextColor(Color.parseColor("#cccccc"));
            mDevelopUserInfo.setTextColor(Color.parseColor("#7f838b"));
            ((TextView)mLayout.findViewById(R.id.user_limits_title)).setTextColor(Color.parseColor("#cccccc"));
            mUserLimits.setTextColor(Color.parseColor("#7f838b"));
            usedUserLimits.setTextColor(Color.parseColor("#7f838b"));
            ((TextView)mLayout.findViewById(R.id.subscription_title)).setTextColor(Color.parseColor("#cccccc"));
            mSubscriptionsEnabled.setTextColor(Color.parseColor("#7f838b"));
            mSubscriptionSkus.setTextColor(Color.parseColor("#7f838b"));
            ((TextView)mLayout.findViewById(R.id.fcm_info_title)).setTextColor(Color.parseColor("#cccccc"));
            fcmToken.setTextColor(Color.parseColor("#7f838b"));
            resetOnboarding.setTextColor(Color.parseColor("#cccccc"));
            resetOnboardingCards.setTextColor(Color.parseColor("#cccccc"));
            showDebugInfo.setTextColor(Color.parseColor("#cccccc"));
            changeAudioSource.setTextColor(Color.parseColor("#cccccc"));
            subscriptionExperimentVariant.setTextColor(Color.parseColor("#cccccc"));
            (mLayout.findViewById(R.id.develop_divider)).setBackgroundColor(Color.parseColor("#333333"));
        }
    }

    private void updateDevelopUserInfo() {
        // the develop section may not have been set up
        if (mDevelopUserInfo == null) {
            return;
        }
        // When signed in, shows the Firebase user's id, display name and photo URL on three lines;
        // otherwise shows a not-logged-in note.
        if (DataHandler.getInstance().getUserModel().isAuthenticated) {
            mDevelopUserInfo.setText("User id: " + DataHandler.getInstance().getFirebaseUser().getUid() + "\n" +
                    "User name: " + DataHandler.getInstance().getFirebaseUser().getDisplayName() + "\n" +
                    "User avatar url: " + DataHandler.getInstance().getFirebaseUser().getPhotoUrl());
        }
        else {
            mDevelopUserInfo.setText("Not logged in");
        }
    }
}
