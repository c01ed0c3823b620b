/*
 * Drives the app's playback path end to end under Robolectric. Each test writes a recording's file
 * and database row, launches MainActivity on the recordings tab, taps rows and player controls,
 * then polls the media controller's playback state, the in-memory models and the database. Three
 * shadows stand in for the platform's session routing and share static registries of sessions and
 * controllers: transport calls go from a controller to the callback stub of the session with the
 * same token, and session metadata goes to every controller holding that token. waitFor pumps the
 * main looper until a condition holds, and every activity a test launches is torn down after it.
 */
package com.brisanex.audiorecorder.playback;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.offMain;
import static com.brisanex.audiorecorder.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.Constants;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.fragments.dialogs.PremiumFeatureDialogFragment;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.room.Recording;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.firestore.FirestoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The qualifiers fix the screen at 411 by 891 dp, so layout-dependent checks such as the
 * fab-versus-pause overlap are measured at that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {PlaybackTest.RoutedMediaSession.class, PlaybackTest.RoutedMediaController.class,
        PlaybackTest.RoutedTransportControls.class})
public class PlaybackTest {

    /*
     * The host's part: Android's media session service (in system_server) carries a controller's
     * transport controls to its session's callback and the session's metadata to its controllers.
     * Robolectric has no such service, so these shadows do that routing in-process.
     */

    @Implements(MediaSession.class)
    public static class RoutedMediaSession extends ShadowMediaSession {
        /**
         * Every MediaSession built while this shadow is active, in creation order; nothing here
         * removes entries, so callbackOf matches by token rather than by position.
         */
        static final Set<MediaSession> sessions = new LinkedHashSet<>();
        @RealObject MediaSession session;

        /**
         * Lets the parent shadow build the session, then records the real object so controllers
         * can later be routed to it.
         */
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.add(session);
        }

        /**
         * Runs the platform constructor on the real object for the overload that takes session
         * info, then records the session as the two-argument form does.
         */
        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            sessions.add(session);
        }

        /**
         * Replaces the session's own metadata handling: each registered controller whose token
         * equals this session's gets the metadata stored on its shadow first, then its
         * onMetadataChanged callbacks run, so a callback that reads getMetadata sees the new
         * value.
         */
        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            for (MediaController controller : RoutedMediaController.controllers) {
                if (controller.getSessionToken().equals(session.getSessionToken())) {
                    shadowOf(controller).setMetadata(metadata);
                    shadowOf(controller).executeOnMetadataChanged(metadata);
                }
            }
        }

        /**
         * Returns the mCbStub field of the first recorded session whose token equals the
         * controller's; that stub is the ISessionCallback the transport shadows call into. With no
         * matching session it throws an AssertionError naming the token, which fails the running
         * test.
         */
        static ISessionCallback callbackOf(MediaController controller) {
            for (MediaSession session : sessions) {
                if (session.getSessionToken().equals(controller.getSessionToken())) {
                    return ReflectionHelpers.getField(session, "mCbStub");
                }
            }
            throw new AssertionError("No session for " + controller.getSessionToken());
        }
    }

    @Implements(MediaController.class)
    public static class RoutedMediaController extends ShadowMediaController {
        /**
         * Every MediaController constructed while the shadow is active; setMetadata walks this
         * list to find the controllers of a session.
         */
        static final List<MediaController> controllers = new ArrayList<>();
        @RealObject MediaController controller;

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(controller);
        }
    }

    // Each transport call finds the controller these controls belong to, looks up that
    // controller's session callback and invokes the matching method with this process's package,
    // pid and uid as the caller.
    @Implements(MediaController.TransportControls.class)
    public static class RoutedTransportControls {
        @RealObject MediaController.TransportControls controls;

        private ISessionCallback session() {
            // this$0 is the inner TransportControls instance's reference to its enclosing
            // MediaController, whose token picks the session.
            return RoutedMediaSession.callbackOf(ReflectionHelpers.getField(controls, "this$0"));
        }

        private static String pkg() {
            // The running application's package name, passed to the session callback as the
            // calling package.
            return RuntimeEnvironment.getApplication().getPackageName();
        }

        @Implementation
        protected void play() throws RemoteException {
            // Delivered synchronously into the session's callback stub on the calling thread.
            session().onPlay(pkg(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) throws RemoteException {
            // The media id and extras are passed through unchanged.
            session().onPlayFromMediaId(pkg(), Process.myPid(), Process.myUid(), mediaId, extras);
        }

        @Implementation
        protected void pause() throws RemoteException {
            session().onPause(pkg(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void stop() throws RemoteException {
            session().onStop(pkg(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void seekTo(long position) throws RemoteException {
            // The position is passed through unchanged, in whatever unit the controller was given.
            session().onSeekTo(pkg(), Process.myPid(), Process.myUid(), position);
        }
    }

    // Controllers for the activities launch() built in the current test; JUnit makes a new
    // instance of the class for each test, so the list starts empty every time.
    private final List<ActivityController<MainActivity>> mActivities = new ArrayList<>();

    /** A test's activities are closed after it, so their playback updates do not reach the next test's start. */
    @After
    public void closeActivities() {
        for (ActivityController<MainActivity> controller : mActivities) {
            // Walks each activity down the lifecycle in order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tappingARecordingPlaysItThroughTheServiceAndPauseStopsIt() throws Exception {
        MainActivity activity = startWithRecording("r1", "Morning birds", 8000);

        findRow(activity, "Morning birds").performClick();
        // The controller is fetched after the tap; its playback state can still be null at first,
        // so the wait checks for null before reading it.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        waitFor("playing", () -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        View player = activity.findViewById(R.id.playback_controls);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Morning birds", ((TextView) player.findViewById(R.id.title)).getText().toString());
        // Lets pending layout settle before the fab's and the play/pause button's on-screen
        // rectangles are measured.
        idle(100);
        Rect fab = new Rect();
        Rect pause = new Rect();
        activity.findViewById(R.id.fab).getGlobalVisibleRect(fab);
        player.findViewById(R.id.play_pause).getGlobalVisibleRect(pause);
        // Rect.intersects is true only when the two rectangles share area, so a fab that merely
        // touches the button still passes.
        assertFalse(fab + " covers " + pause, Rect.intersects(fab, pause));

        player.findViewById(R.id.play_pause).performClick();
        waitFor("paused", () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void aRecordingNamedByTheStartingIntentPlaysInTheFullPlayer() throws Exception {
        // Seeds the recording and starts a first activity; a second one is then launched from the
        // intent, and both are closed after the test.
        startWithRecording("r8", "Harbour bells", 8000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Constants.DEEPLINK_SELECTED_TAB, Constants.DEEPLINK_RECORDINGS_TAB)
                .putExtra(Constants.DEEPLINK_RECORDING_ID, "r8");
        MainActivity activity = launch(intent);
        // The controller itself may not be attached yet on the intent-started activity, so each
        // level is null-checked before the state is read.
        waitFor("playing", () -> MediaControllerCompat.getMediaController(activity) != null
                && MediaControllerCompat.getMediaController(activity).getPlaybackState() != null
                && MediaControllerCompat.getMediaController(activity).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        View player = activity.findViewById(R.id.playback_controls);
        assertEquals("Harbour bells", ((TextView) player.findViewById(R.id.title)).getText().toString());
        // An expanded bottom sheet is the full player, as opposed to the collapsed mini player.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(player).getState());
    }

    @Test
    public void aRecordingWhoseFileIsGoneReportsItInsteadOfPlaying() throws Exception {
        MainActivity activity = startWithRecording("r7", "Lost take", 8000);
        // The file is deleted after the row is already shown, so the list still offers the
        // recording but its model's localLocation no longer exists on disk.
        new File(DataHandler.getInstance().getRecordingModels().get("r7").localLocation).delete();

        findRow(activity, "Lost take").performClick();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        waitFor("error", () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        // Compares against the latest toast only, so an earlier toast with the same text would not
        // be told apart.
        assertEquals(activity.getString(R.string.playback_error_no_audio_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyMomentIsAddedNotedAndDeletedInThePlayer() throws Exception {
        MainActivity activity = playInFullPlayer("r2", "Band rehearsal");
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // The recording is already playing, so this tap toggles it to paused.
        activity.findViewById(R.id.playback_play).performClick();
        waitFor("paused", () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        activity.findViewById(R.id.playback_forward).performClick();
        int position = ((SeekBar) activity.findViewById(R.id.playback_seekbar)).getProgress();
        // One forward tap from near the start must leave the seekbar at 10000 ms or more; the
        // 30000 ms duration leaves room for that.
        assertTrue(position >= 10000);

        activity.findViewById(R.id.playback_addKeyMoment).performClick();
        Recording_Model model = DataHandler.getInstance().getRecordingModels().get("r2");
        assertEquals(1, model.keyMoments.size());
        // The key moment's timestamp equals the seekbar progress read just before the tap.
        assertEquals(position, model.keyMoments.get(0).timestamp);
        // The model changes at once, but the database write is asynchronous, so the stored row is
        // polled.
        waitFor("key moment stored", () -> stored("r2").keyMoments.size() == 1);

        RecyclerView content = activity.findViewById(R.id.content_list);
        // Position 3 of the player's content list is the row this test taps to bring up the
        // key-moment cards.
        rowAt(content, 3).performClick();
        View card = rowAt(activity.findViewById(R.id.pins_recycler_view), 0);
        ((EditText) card.findViewById(R.id.note_et)).setText("Chorus starts");
        card.findViewById(R.id.done).performClick();
        assertEquals("Chorus starts", model.keyMoments.get(0).note);
        waitFor("note stored", () -> "Chorus starts".equals(stored("r2").keyMoments.get(0).note));

        rowAt(content, 3).performClick();
        card = rowAt(activity.findViewById(R.id.pins_recycler_view), 0);
        card.findViewById(R.id.delete_layout).performClick();
        idle(100);
        // The delete confirmation is found by its fragment tag "dialog"; its OK button confirms
        // the removal.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.button_ok).performClick();
        idle(100);
        assertTrue(model.keyMoments.isEmpty());
        waitFor("key moment removed", () -> stored("r2").keyMoments.isEmpty());
        // With the key moment gone, the content list is back to 3 items.
        assertEquals(3, content.getAdapter().getItemCount());
    }

    @Test
    public void freeTierGetsThePremiumDialogForAPremiumSpeedAndAFreeSpeedApplies() throws Exception {
        // Precondition: the user starts unsubscribed, so premium speeds must be refused.
        assertFalse(UserInfoHandler.getInstance().isUserSubscribed());
        MainActivity activity = playInFullPlayer("r3", "Lecture");
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);

        activity.findViewById(R.id.playback_speed_layout).performClick();
        idle(100);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.option_5).performClick();
        idle(100);
        // Tapping option_5 shows the premium dialog under the "dialog" tag and leaves the speed at
        // 1 and its label at "1x".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PremiumFeatureDialogFragment);
        assertEquals(1f, DataHandler.PLAYBACK_PARAM_SPEED, 0);
        assertEquals("1x", ((TextView) activity.findViewById(R.id.playback_speed_text)).getText().toString());

        // The same speed sheet stays usable; option_6 is expected to play at 2x.
        sheet.findViewById(R.id.option_6).performClick();
        waitFor("playing at 2x", () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && controller.getPlaybackState().getPlaybackSpeed() == 2f);
        assertEquals("2x", ((TextView) activity.findViewById(R.id.playback_speed_text)).getText().toString());
    }

    @Test
    public void thePlayersSheetAddsTheRecordingToAChosenCollection() throws Exception {
        // Signs in first, so an album can be created and written for that user.
        signIn("u5", "Ada", "ada@example.org");
        String albumId = AlbumHandler.getInstance().createNewAlbum();
        MainActivity activity = playInFullPlayer("r5", "Field notes");

        activity.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the menu item rather than tapping a
        // rendered row.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_create_add_to_collection));
        idle(100);
        ViewGroup albums = ShadowDialog.getLatestDialog().findViewById(R.id.existing_albums_layout);
        // Exactly one album row is expected: the one created above.
        assertEquals(1, albums.getChildCount());
        albums.getChildAt(0).performClick();
        idle(100);

        assertTrue(DataHandler.getInstance().getAlbumModels().get(albumId).albumRecordings.containsKey("r5"));
        // The album document is read until it exists and its recordings map holds the recording's
        // id.
        waitFor("album written", () -> FirestoreServer.read("albums/" + albumId) != null
                && ((Map<?, ?>) FirestoreServer.read("albums/" + albumId).get("recordings")).containsKey("r5"));
    }

    @Test
    public void editFromTheRowMenuRenamesThatRecordingInThePlayer() throws Exception {
        MainActivity activity = startWithRecording("r6", "Kitchen talk", 30000);
        View row = findRow(activity, "Kitchen talk");
        // Opens the row's own overflow menu; the recording has not been tapped yet.
        row.findViewById(R.id.more_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        idle(100);

        EditText title = activity.findViewById(R.id.edit_recording_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Kitchen talk", title.getText().toString());
        title.setText("Kitchen talk with Sam");
        activity.findViewById(R.id.finish_edit_button).performClick();
        // The in-memory model is renamed at once; the database row is polled separately because
        // its write is asynchronous.
        assertEquals("Kitchen talk with Sam", DataHandler.getInstance().getRecordingModels().get("r6").title);
        waitFor("title stored", () -> "Kitchen talk with Sam".equals(stored("r6").title));
        idle(100);
        View miniPlayer = activity.findViewById(R.id.component_layout);
        assertEquals("Kitchen talk with Sam", ((TextView) miniPlayer.findViewById(R.id.title)).getText().toString());
        // Edit from the row menu leaves the recording playing in the mini player under its new
        // title.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, MediaControllerCompat.getMediaController(activity).getPlaybackState().getState());
    }

    /** Plays the recording from the recordings list and opens the full screen player. */
    private MainActivity playInFullPlayer(String uuid, String title) throws Exception {
        // A 30000 ms recording gives the player's seek and key-moment tests room to move forward.
        MainActivity activity = startWithRecording(uuid, title, 30000);
        findRow(activity, title).performClick();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        waitFor("playing", () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        // Tapping the mini player's layout opens the full player.
        activity.findViewById(R.id.component_layout).performClick();
        idle(100);
        return activity;
    }

    private static Recording stored(String uuid) {
        try {
            // The database query runs off the main thread through offMain. Any exception becomes
            // an AssertionError, so the method can be called inside BooleanSupplier lambdas, which
            // cannot throw checked exceptions.
            return offMain(() -> DataHandler.getInstance().getAppDatabase().recordingDao().findById(uuid));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds. Background work (the first database load
     * loads and instruments many classes) takes wall time, so the limit is a minute of it.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. A condition that already holds returns without idling,
        // and a timeout is thrown only after a failed check past the deadline.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            // Each pass runs the main looper for 25 ms, then sleeps 10 ms so background threads
            // can progress before the next check.
            idle(25);
            Thread.sleep(10);
        }
    }

    /** A recording on the device (its file, its row in the database) and the app started on the recordings tab. */
    private MainActivity startWithRecording(String uuid, String title, int duration) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks onboarding as shown so the launch lands on the main screen rather than the
        // onboarding flow.
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
        File file = new File(app.getFilesDir(), uuid + ".m4a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only needs to exist with some content; the player's duration comes from the
            // media info registered below, not from these bytes.
            out.write(new byte[64]);
        }
        // The host's part: the platform player reads the file's length, Robolectric's needs it told.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        // The row stores the same absolute path and duration, which the list and player read back.
        DataHandler.getInstance().addNewRecording(new Recording(uuid, title, null, "Garden", "", duration,
                file.getAbsolutePath(), "", "", "2026-05-02T10:00:00", false, "", "", false, false, 0, new ArrayList<>()));

        MainActivity activity = launch(null);
        // The list fills asynchronously, so the wait scrolls and searches until a row shows the
        // title.
        waitFor("row shown", () -> findRow(activity, title) != null);
        return activity;
    }

    private MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible before it
        // is returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Recorded so closeActivities tears the activity down after the test.
        mActivities.add(controller);
        return controller.get();
    }

    /** The row at position, scrolled to as a user would. */
    private static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Idling lets the list lay out and bind the holder; the position must be within the
        // adapter's range or no holder is found.
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls the recordings list as a user would until the row showing text is on screen; its tap target. */
    private static View findRow(MainActivity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Checks the adapter for null on every pass because the list may have none yet, in which
        // case nothing is searched and null comes back.
        for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle(20);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            // Returns the row's item_layout child, the view that takes taps, for the first
            // position whose views show the text. For a match at position 2, positions 0, 1 and 2
            // are each scrolled to and idled 20 ms.
            if (holder != null && containsText(holder.itemView, text)) return holder.itemView.findViewById(R.id.item_layout);
        }
        // Null means no row shows the text yet; startWithRecording's wait relies on this to retry.
        return null;
    }

    private static boolean containsText(View view, String text) {
        // Depth-first, with an exact text match: "Kitchen talk" does not match a row showing
        // "Kitchen talk with Sam".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
