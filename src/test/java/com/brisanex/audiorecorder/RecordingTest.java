/*
 * Drives recordings under Robolectric from four starting points: the recorder screen opened from
 * MainActivity, the service's foreground notification, the home-screen widget and the
 * quick-settings tile. recordFromMainActivity fills the shared recorder and service fields, and
 * most tests then act on those fields. It builds the recording service by hand from the intent the
 * app asked to start, and registers its binder before the screen starts so the screen's bind
 * reaches that instance. Results are read from the process-wide handlers (RecordingHandler,
 * DataHandler, SmartCollectionHandler) and from the Room database.
 */
package com.brisanex.audiorecorder;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.idleUntil;
import static com.brisanex.audiorecorder.TestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.activities.NewRecordingActivity;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.RecordingHandler;
import com.brisanex.audiorecorder.datalayer.SmartCollectionHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.room.Recording;
import com.brisanex.audiorecorder.services.AudioRecordTileService;
import com.brisanex.audiorecorder.services.NewAudioRecordService;
import com.google.firebase.functions.FunctionsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Recording from the recorder screen, its notification, the home-screen widget and the tile. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * The Robolectric application, fetched again in setUp before each test.
     */
    private Application app;
    /**
     * Filled by recordFromMainActivity. Only create() has run on it when the service is built, so
     * the screen's later lifecycle steps run on this same controller.
     */
    private ActivityController<NewRecordingActivity> recorder;
    /**
     * The service instance the test built from the app's start intent, either in
     * recordFromMainActivity or directly in the widget test; shadow checks such as isStoppedBySelf
     * read this instance.
     */
    private NewAudioRecordService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front; the permission test denies RECORD_AUDIO again to
        // take the other path.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs before any activity is built, so every test starts with the onboarding preference
        // already set to displayed.
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
    }

    @Test
    public void recordPauseResumePinAndStopSavesTheRecording() throws Exception {
        String uuid = recordFromMainActivity();
        // Polls rather than sleeping a fixed time, so the later check that duration is at least
        // 300 has a running recording behind it.
        idleUntil("some recording time", () -> service.getElapsedTime() >= 300);

        NewRecordingActivity activity = recorder.get();
        activity.findViewById(R.id.pauseRecord).performClick();
        idle(100);
        // The pause click moves the handler to state 1; the same button is clicked again below to
        // return to 0.
        assertEquals(1, RecordingHandler.getInstance().getRecordingState());
        int pausedAt = service.getElapsedTime();
        // A real sleep followed by idling: if the timer kept counting while paused, the elapsed
        // time read afterwards would exceed pausedAt.
        Thread.sleep(300);
        idle(100);
        assertEquals(pausedAt, service.getElapsedTime());
        activity.findViewById(R.id.pauseRecord).performClick();
        idle(100);
        // 0 is the same state recordFromMainActivity asserts for a running recording, so this
        // proves the recording resumed.
        assertEquals(0, RecordingHandler.getInstance().getRecordingState());

        activity.findViewById(R.id.addKeyMoment).performClick();
        idle(100);
        // One key moment is recorded; the saved model and the Room row are both checked for it
        // after stop.
        assertEquals(1, RecordingHandler.getInstance().getKeyMomentsSize());

        activity.findViewById(R.id.stopRecord).performClick();
        // The stop click saves asynchronously; the idle gives the in-memory model time to appear
        // before it is read.
        idle(1000);

        // The model is keyed by the UUID the handler assigned when recording began.
        Recording_Model model = DataHandler.getInstance().getRecordingModels().get(uuid);
        assertNotNull(model);
        assertTrue(model.duration >= 300);
        assertEquals(1, model.keyMoments.size());
        // The Room write can land after the in-memory model, so the test polls for the row instead
        // of reading it once.
        idleUntil("the recording in Room", () -> roomRow(uuid) != null);
        Recording row = roomRow(uuid);
        assertEquals(model.duration, row.duration);
        // Matches the first key moment by UUID, which ties the Room row to the same moment the
        // model holds.
        assertEquals(model.keyMoments.get(0).uuid, row.keyMoments.get(0).uuid);
        // The screen turns to reviewing the new recording, which can be starred there.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share).getVisibility());
        // The review screen's title field shows the saved model's title.
        assertEquals(model.title, ((TextView) activity.findViewById(R.id.recording_title)).getText().toString());
        // The star state is read through SmartCollectionHandler, not the view, so the click must
        // reach the collection data.
        activity.findViewById(R.id.star).performClick();
        assertTrue(SmartCollectionHandler.getInstance().isRecordingStarred(uuid));
        // The service stopped itself; the test never stops it.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void confirmingTheCancelDialogDiscardsTheRecording() throws Exception {
        String uuid = recordFromMainActivity();
        // The path is built from external storage, DataHandler's folder name and the UUID with
        // .m4a, so discarding has to delete exactly this file for the exists check below to pass.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + DataHandler.getInstance().getExternalFolderName(), uuid + ".m4a");
        assertTrue(file.createNewFile()); // what the recorder writes on a device

        // Back during a recording shows a confirmation dialog, tagged "dialog", in the platform
        // fragment manager rather than the androidx one.
        recorder.get().onBackPressed();
        idle(100);
        DialogFragment dialog = (DialogFragment) recorder.get().getFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.button_ok).performClick();
        idle(500);

        // Confirming leaves nothing behind: the screen finishes, and the file, the model and the
        // Room row are all gone.
        assertTrue(recorder.get().isFinishing());
        assertFalse(file.exists());
        assertNull(DataHandler.getInstance().getRecordingModels().get(uuid));
        assertNull(roomRow(uuid));
        // After a discard the handler is back at state -1.
        assertEquals(-1, RecordingHandler.getInstance().getRecordingState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutTheMicrophonePermissionBackClosesTheRecorder() {
        // Denied here, the recorder screen is built on its own, with no service.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        NewRecordingActivity activity = Robolectric.buildActivity(NewRecordingActivity.class).setup().get();

        // With no recording running, back finishes the screen directly and shows no dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationShowsPauseAndStopAndItsStopSaves() throws Exception {
        String uuid = recordFromMainActivity();

        // The foreground notification the service posted when it started, which the test expects
        // to carry id 413.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(413, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Recording in progress", notification.extras.getString(Notification.EXTRA_TITLE));
        Notification.Action stop = null;
        boolean hasPause = false;
        // Actions are matched by title; contentEquals is used because a title is a CharSequence.
        for (Notification.Action action : notification.actions) {
            hasPause |= "Pause".contentEquals(action.title);
            if ("Stop".contentEquals(action.title)) stop = action;
        }
        assertTrue(hasPause);

        // Sending the action's PendingIntent does what a tap on Stop in the notification does.
        stop.actionIntent.send();
        idle(1000);

        assertNotNull(DataHandler.getInstance().getRecordingModels().get(uuid));
        idleUntil("the recording in Room", () -> roomRow(uuid) != null);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the stop, the notification with id 413 is gone.
        assertNull(shadowOf(notificationManager).getNotification(413));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aLengthLimitedTierStopsAndSavesTheRecordingAtItsLimit() throws Exception {
        // The tier is set on FunctionsServer before sign-in, and the test then waits until it
        // reaches the preference the app reads.
        FunctionsServer.setUserTier("limited-user", "strict-recording-length-free");
        TestSupport.signIn("limited-user", "Limited User", "limited@example.org");
        idleUntil("the user's tier", () -> PreferenceHandler.getInstance().getActiveSubscriptionTierId(app).equals("strict-recording-length-free"));
        // The static limit outlives this test, so it is saved here and restored in finally;
        // otherwise later tests in the process would see 500.
        int limit = UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_LENGTH_MAX_RECORDING;
        UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_LENGTH_MAX_RECORDING = 500; // stands for the tier's 30 minutes
        try {
            String uuid = recordFromMainActivity();
            // Nothing clicks stop; the model can only appear once the limit ends the recording.
            idleUntil("the limit to stop the recording", () -> DataHandler.getInstance().getRecordingModels().get(uuid) != null);

            // The saved duration exceeds the lowered limit, which shows the recording ran until
            // the limit stopped it.
            assertTrue(DataHandler.getInstance().getRecordingModels().get(uuid).duration > 500);
            assertTrue(shadowOf(service).isStoppedBySelf());
            NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notice posted with id 0 carries the upgrade text.
            Notification notice = shadowOf(notificationManager).getNotification(0);
            assertEquals("Go Premium to remove the recording limitation", notice.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_LENGTH_MAX_RECORDING = limit;
        }
    }

    @Test
    public void widgetStartsTheServiceAndAStrictFreeTileDoesNot() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget is created with the idle layout, whose record button must have a click
        // handler.
        int widgetId = shadowOf(widgets).createWidget(AudioRecordAppWidget.class, R.layout.app_widget_audio_record_idle);
        assertTrue(shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.action_start_record).hasOnClickListeners());
        // What its record button sends (Robolectric keeps the provider's reused Intent, not a copy).
        app.sendBroadcast(new Intent(app, AudioRecordAppWidget.class).setAction(AudioRecordAppWidget.ACTION_START_RECORD));
        idle(100);

        // The "initiating_action" extra tells the widget start ("app_widget") apart from the
        // recorder screen's ("recording_button").
        Intent serviceIntent = nextStartedRecordingService();
        assertEquals("app_widget", serviceIntent.getStringExtra("initiating_action"));
        // Robolectric only records a service start, so the service is built and started here from
        // that intent.
        service = Robolectric.buildService(NewAudioRecordService.class, serviceIntent).create().startCommand(0, 1).get();
        String uuid = RecordingHandler.getInstance().getRecordingUUID();
        // While recording, the widget shows its stop button; after the stop it shows the start
        // button again.
        assertNotNull(shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.action_stop_record));
        app.sendBroadcast(new Intent(app, AudioRecordAppWidget.class).setAction(AudioRecordAppWidget.ACTION_STOP_RECORD));
        // The stop broadcast saves the recording, and the test polls Room until the row is there.
        idleUntil("the recording in Room", () -> roomRow(uuid) != null);
        assertNotNull(shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.action_start_record));

        // A second user on a strict-feature-free tier, for the tile.
        FunctionsServer.setUserTier("tile-user", "strict-feature-free");
        TestSupport.signIn("tile-user", "Tile User", "tile@example.org");
        idleUntil("the user's tier", () -> PreferenceHandler.getInstance().getActiveSubscriptionTierId(app).equals("strict-feature-free"));

        Robolectric.buildService(AudioRecordTileService.class).create().get().onClick();
        idle(100);

        // The tile click must not request the recording service; the lookup consumes queued start
        // intents, so only starts made after the widget part are seen.
        assertNull(nextStartedRecordingServiceOrNull());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notificationManager).getNotification(0);
        assertEquals("⚠️ Feature is not available", notice.extras.getString(Notification.EXTRA_TITLE));
        // The notice's content intent opens MainActivity with selectedTab 5, and the test checks
        // that value.
        assertEquals(5, shadowOf(notice.contentIntent).getSavedIntent().getIntExtra("selectedTab", -1));
    }

    /**
     * From MainActivity's record button to a running recording: the recorder screen starts the
     * service, which is then created from that intent, and the screen's bind reaches it.
     */
    private String recordFromMainActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test idles, then waits for DataHandler to report the local database load, so the
        // recording starts only after that load is finished.
        idle(2000);
        idleUntil("local recordings loaded", () -> DataHandler.getInstance().isLocalDBLoadFinished());

        main.findViewById(R.id.fab).performClick();
        // Robolectric records the activity the fab click started without launching it, so the
        // recorder is built from that intent.
        Intent recorderIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewRecordingActivity.class.getName(), recorderIntent.getComponent().getClassName());
        // Only create() runs here. Per the method comment, creating the screen starts the service,
        // and that start intent is needed before the rest of the lifecycle.
        recorder = Robolectric.buildActivity(NewRecordingActivity.class, recorderIntent).create();

        Intent serviceIntent = nextStartedRecordingService();
        assertEquals("recording_button", serviceIntent.getStringExtra("initiating_action"));
        service = Robolectric.buildService(NewAudioRecordService.class, serviceIntent).create().startCommand(0, 1).get();
        // The binder must be registered before recorder.start(); otherwise the screen's bind would
        // not reach the service built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NewAudioRecordService.class),
                new ComponentName(app, NewAudioRecordService.class), service.onBind(serviceIntent));
        // postCreate(null) is called explicitly because create() ran on its own earlier.
        recorder.start().postCreate(null).resume().visible();
        idle(200);

        assertEquals(0, RecordingHandler.getInstance().getRecordingState());
        // The UUID the handler assigned to the new recording, and the key the tests use for the
        // model and the Room row.
        return RecordingHandler.getInstance().getRecordingUUID();
    }

    /**
     * Looks up the Room row through offMain rather than on the test thread. Checked exceptions are
     * wrapped as AssertionError so callers, including idleUntil lambdas, need not declare them.
     */
    private static Recording roomRow(String uuid) {
        try {
            return offMain(() -> DataHandler.getInstance().getAppDatabase().recordingDao().findById(uuid));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Intent nextStartedRecordingService() {
        // Fails with a message when the app asked for no recording service.
        Intent intent = nextStartedRecordingServiceOrNull();
        assertNotNull("the recording service was started", intent);
        return intent;
    }

    /**
     * Pops intents off Robolectric's started-service queue, skipping those for other components.
     * Popped intents are gone, so the next call sees only later starts. Returns null once the
     * queue is empty.
     */
    private Intent nextStartedRecordingServiceOrNull() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null && NewAudioRecordService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
