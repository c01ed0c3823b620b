/*
 * Exercises the More tab's setting dialogs, the notifications and account screens, the local
 * storage choice and the rate dialog. Each choice is checked in PreferenceHandler, UserInfoHandler
 * or the FirestoreServer document, and in the row text. The handlers are process-wide singletons,
 * so state carries from one test to the next. Tests run in name order: the sync test, whose name
 * sorts first, uploads a recording whose synced minute the account test later expects. openMoreTab
 * and shownDialog find the tab and the androidx dialog, while a few dialogs live in the platform
 * fragment manager instead.
 */
package com.brisanex.audiorecorder;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brisanex.audiorecorder.activities.AccountActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.activities.NotificationsActivity;
import com.brisanex.audiorecorder.activities.OnboardingActivity;
import com.brisanex.audiorecorder.datalayer.AuthHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.SyncHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.models.room.AppDatabase;
import com.brisanex.audiorecorder.models.room.Recording;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The More tab's settings and the account screen. The app's handlers live as long as the process,
 * so the test that needs their first load of the recordings and sync queue runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    /**
     * The Robolectric application, fetched again before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
    }

    @After
    public void tearDown() {
        // The static dark-mode flag outlives each test, so it is reset here and the next
        // MainActivity starts with it off.
        DataHandler.IS_DARK_MODE = false;
    }

    @Test
    public void choicesInTheSyncAndDarkModeDialogsAreSavedAndShownOnTheMoreTab() throws Exception {
        // A recording made before signing in waits to be uploaded; storage access is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A temporary file with three bytes gives the upload real content.
        File file = File.createTempFile("walk", ".m4a");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The duration given here, 61000, is what the account test later shows as 1 synced minute;
        // the empty list leaves the recording without key moments.
        Recording recording = new Recording("r-walk", "Walk", null, "Park", "", 61000, file.getAbsolutePath(), "", "",
                "2026-12-01T10:00:00", false, "", "", false, false, 0, new ArrayList<>());
        // Inserted into Room before sign-in, so the data load that follows finds the recording
        // waiting in the sync queue.
        TestSupport.offMain(() -> {
            AppDatabase.getInstance(app).recordingDao().insert(recording);
            return null;
        });
        TestSupport.signIn("settings-user", "Ann", "ann@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View more = openMoreTab(main);

        // Wi-Fi only (the default) and no Wi-Fi: the queued recording waits.
        idleUntil("the sync queue", () -> SyncHandler.getInstance().getRecordingQueueSize() == 1
                && SyncHandler.getInstance().getSyncState() == SyncHandler.State.STOPPED);
        String paused = app.getString(R.string.tab_settings_recording_syncing_stopped);
        // The stopped-syncing text appears both on the row and in the status dialog opened from
        // it.
        assertEquals(paused, text(more, R.id.cloud_sync_status));
        more.findViewById(R.id.cloud_sync_status).performClick();
        DialogFragment status = shownDialog(main);
        assertEquals(paused, text(status.getView(), R.id.status_text));
        status.getView().findViewById(R.id.button_ok).performClick();
        idle(100);

        more.findViewById(R.id.dark_mode_description).performClick();
        // Picking dark indigo enables dark mode and stores "darkIndigo" as the variant.
        shownDialog(main).getView().findViewById(R.id.dark_indigo_layout).performClick();
        idle(300);
        assertTrue(PreferenceHandler.getInstance().isDarkModeEnabled(app));
        assertEquals("darkIndigo", PreferenceHandler.getInstance().getDarkModeVariant(app));
        assertEquals(app.getString(R.string.tab_settings_enabled), text(more, R.id.dark_mode_description));

        more.findViewById(R.id.when_to_backup_status).performClick();
        // Allowing mobile data turns the Wi-Fi-only flag off, and that releases the waiting
        // upload.
        shownDialog(main).getView().findViewById(R.id.option_wifi_and_data_rb).performClick();
        idle(300);
        assertFalse(PreferenceHandler.getInstance().isWifiOnlyFileSync(app));
        assertEquals(app.getString(R.string.tab_settings_wifi_and_data_plan), text(more, R.id.when_to_backup_status));
        // The waiting recording uploads now that mobile data is allowed.
        idleUntil("the upload", () -> DataHandler.getInstance().getRecordingModels().get("r-walk").isUploadedToStorage);

        // Turning cloud sync off hides the status and backup rows and closes the dialog.
        more.findViewById(R.id.cloud_sync).performClick();
        shownDialog(main).getView().findViewById(R.id.option_disabled_layout).performClick();
        idle(300);
        assertFalse(PreferenceHandler.getInstance().isCloudSyncEnabled(app));
        assertEquals(app.getString(R.string.tab_settings_disabled), text(more, R.id.cloud_sync));
        assertEquals(View.GONE, more.findViewById(R.id.cloud_sync_status).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.when_to_backup_status).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void recordingQualityAndKeepDisplayOnAreSavedFromARowTapOrTheirRadioButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View more = openMoreTab(main);

        more.findViewById(R.id.recording_quality_title).performClick();
        // Picking the basic row stores 96000, and the row shows the low-quality label.
        shownDialog(main).getView().findViewById(R.id.quality_basic_layout).performClick();
        idle(300);
        assertEquals(96000, PreferenceHandler.getInstance().getRecordingQuality(app));
        assertEquals(app.getString(R.string.tab_settings_recording_quality_low), text(more, R.id.recording_quality));

        more.findViewById(R.id.display_on).performClick();
        // Here the radio button is clicked rather than its row, and it must save just as the row
        // does.
        shownDialog(main).getView().findViewById(R.id.option_enabled_rb).performClick();
        idle(300);
        assertTrue(PreferenceHandler.getInstance().isKeepDisplayOnDuringPlayback(app));
        assertEquals(app.getString(R.string.tab_settings_enabled), text(more, R.id.display_on));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void notificationChoicesAreSentToTheServer() {
        // The idle lets sign-in create the user's server document before the notifications screen
        // writes into it.
        TestSupport.signIn("notified-user", "Cleo", "cleo@example.org");
        idle(300);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMoreTab(main).findViewById(R.id.notifications_title).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class, next).setup().get();

        // Switching product push on writes ["push"] for product and an empty list for offers under
        // user_settings.marketing. UserInfoHandler mirrors the same product channels locally.
        notifications.findViewById(R.id.product_push_switch).performClick();
        idle(300);
        Map<String, Object> settings = (Map<String, Object>) FirestoreServer.read("users/notified-user").get("user_settings");
        Map<String, Object> marketing = (Map<String, Object>) settings.get("marketing");
        assertEquals(Collections.singletonList("push"), marketing.get("product"));
        assertEquals(Collections.emptyList(), marketing.get("offers"));
        assertEquals(Collections.singletonList("push"), UserInfoHandler.getInstance().getNotificationProductChannels());
    }

    @Test
    public void signedOutTheCloudSyncRowAsksToSignInAndOpensTheSignInPage() {
        // Sign-in state may be left over from an earlier test, so the test signs out of both
        // AuthHandler and DataHandler first.
        if (DataHandler.getInstance().isUserSignedIn()) {
            AuthHandler.getInstance(app).signOut();
            DataHandler.getInstance().signOutUser();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMoreTab(main).findViewById(R.id.cloud_sync).performClick();
        idle(100);
        // The sign-in prompt is a platform DialogFragment, so it is looked up in
        // getFragmentManager and not in the support manager.
        android.app.DialogFragment signIn = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(app.getString(R.string.forced_sign_in_dialog_title), text(signIn.getView(), R.id.title));

        signIn.getView().findViewById(R.id.button_ok).performClick();
        idle(100);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // OK opens OnboardingActivity, and the test expects startPage 4 in its intent.
        assertEquals(4, next.getIntExtra("startPage", 0));
    }

    @Test
    public void limitsAreShownOnTheAccountScreenAndSigningOutThereReturnsToMainSignedOut() {
        // A user who already earned referral minutes: the server's limit differs from the defaults.
        FirestoreServer.write("users/account-user", Collections.singletonMap("bonus_syncable_minutes", 30));
        TestSupport.signIn("account-user", "Bob", "bob@example.org");
        // The expected limit is the default tier's minutes plus the 30 bonus minutes written
        // above. The static is compared with minutes * 60.
        int minutes = FunctionsServer.getPlans().get(FunctionsServer.DEFAULT_TIER).maxSyncableMinutes + 30;
        idleUntil("the user's limits", () -> UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT == minutes * 60);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View more = openMoreTab(main);

        more.findViewById(R.id.account_layout).performClick();
        // The account screen is started for a result; the request is kept so the result can be
        // delivered back to main below.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AccountActivity.class.getName(), request.getComponent().getClassName());
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, request).setup().get();
        assertEquals("Bob", text(account.getWindow().getDecorView(), R.id.account_name));
        // The account screen shows the standard tier label.
        assertEquals(app.getString(R.string.subscription_tier_standard), text(account.getWindow().getDecorView(), R.id.account_tier));
        // The minute of the walk that the first test uploaded counts as synced.
        assertEquals(app.getString(R.string.account_sync_usage, 1, minutes), text(account.getWindow().getDecorView(), R.id.sync_usage));
        // Collections usage shows the album count DataHandler holds against the default tier's
        // maximum.
        assertEquals(app.getString(R.string.account_collections_usage, DataHandler.getInstance().getAlbumModels().size(),
                FunctionsServer.getPlans().get(FunctionsServer.DEFAULT_TIER).maxAlbumCount),
                text(account.getWindow().getDecorView(), R.id.collections_usage));

        // Signing out finishes the account screen with RESULT_OK. Robolectric does not pass the
        // result on, so receiveResult hands it to main.
        account.findViewById(R.id.sign_out_button).performClick();
        ShadowActivity shadowAccount = shadowOf(account);
        assertTrue(account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowAccount.getResultCode());
        shadowOf(main).receiveResult(request, shadowAccount.getResultCode(), shadowAccount.getResultIntent());
        idle(300);

        assertFalse(DataHandler.getInstance().isUserSignedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signed out, the More tab's account row shows the not-logged-in text.
        assertEquals(app.getString(R.string.tab_settings_not_logged_in), text(more, R.id.account_name));
    }

    @Test
    public void theLocalStorageRowOpensItsDialogAndShowsTheChoiceMade() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View more = openMoreTab(main);
        // The row starts with the public storage title.
        assertEquals(app.getString(R.string.local_storage_public_title), text(more, R.id.local_storage_option));

        more.findViewById(R.id.local_storage).performClick();
        idle(100);
        // The storage dialog lives in the platform fragment manager.
        android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        // The private option is picked and then confirmed; afterwards the user model holds
        // isLocalStoragePublic false and the row shows the private title.
        dialog.getView().findViewById(R.id.private_storage_layout).performClick();
        dialog.getView().findViewById(R.id.button_ok).performClick();
        idle(100);
        assertFalse(DataHandler.getInstance().getUserModel().isLocalStoragePublic);
        assertEquals(app.getString(R.string.local_storage_private_title), text(more, R.id.local_storage_option));
    }

    @Test
    public void rateAndChoiceDialogsCloseWithNoStoreAppAndWhileTheAppIsInTheBackground() {
        // The controller is kept so the test can move the activity to the background and back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View more = openMoreTab(main);

        // Five stars and "rate" on a device with no store app: the dialog just closes.
        shadowOf(app).checkActivities(true);
        View rate = openRateDialog(main, more);
        rate.findViewById(R.id.rate_5).performClick();
        rate.findViewById(R.id.rate_button).performClick();
        idle(100);
        assertNull(main.getFragmentManager().findFragmentByTag("dialog"));

        // One star and a sent note, then the app goes to the background before the thanks close.
        rate = openRateDialog(main, more);
        rate.findViewById(R.id.rate_1).performClick();
        rate.findViewById(R.id.send_feedback_button).performClick();
        // The activity is stopped with its state saved while the thanks are up. The 1100 idle lets
        // their close run in that state, and after restarting the dialog must be gone.
        controller.pause().stop().saveInstanceState(new Bundle());
        idle(1100);
        controller.restart().resume();
        idle(100);
        assertNull(main.getFragmentManager().findFragmentByTag("dialog"));

        // A quality picked just before the app goes to the background is kept, and its dialog closes.
        more.findViewById(R.id.recording_quality_title).performClick();
        shownDialog(main).getView().findViewById(R.id.quality_basic_layout).performClick();
        // The quality is picked, and the activity is backgrounded right after; the saved value and
        // the closed dialog are checked after it returns.
        controller.pause().stop().saveInstanceState(new Bundle());
        idle(300);
        controller.restart().resume();
        idle(100);
        assertEquals(96000, PreferenceHandler.getInstance().getRecordingQuality(app));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /**
     * Clicks the rate row and runs the pending fragment transactions, so the dialog's view exists
     * when it is returned.
     */
    private static View openRateDialog(MainActivity main, View more) {
        more.findViewById(R.id.rate_button).performClick();
        main.getFragmentManager().executePendingTransactions();
        return ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /** Selects the More tab as the user would and returns its view. */
    private static View openMoreTab(MainActivity main) {
        // Idles first so the tabs exist, then selects each tab whose text equals the More title;
        // contentEquals is used because tab text is a CharSequence.
        idle(200);
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.main_tab_more).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        idle(200);
        // The More tab's fragment is the visible one whose view contains the cloud_sync row. If no
        // fragment matches, the test fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getView().findViewById(R.id.cloud_sync) != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("The More tab is not shown");
    }

    /**
     * Idles so the click's dialog is added, then requires the androidx dialog tagged "dialog" to
     * exist and be showing.
     */
    private static DialogFragment shownDialog(MainActivity main) {
        idle(100);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * Reads a TextView's text as a String, for the equality checks.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
