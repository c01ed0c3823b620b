/*
 * Runs the app's data-layer singletons under Robolectric, reaching them through getInstance() as
 * screens and services do, with FirebaseAuth, the FirestoreServer test server and a Firebase
 * Storage root on a temporary folder behind them. Each test starts on Wi-Fi and acts through
 * helpers such as record, signIn and signOut. It then polls with idleUntil or waits with idle,
 * because loads, Room writes and Firestore traffic finish after the calls return. restartApp and
 * the @After step share dropProcessState, which closes the database and clears the singleton
 * fields, so the next getInstance() builds fresh objects while files, preferences and server data
 * remain. Subscribers added through listen are kept in registered and taken off the event bus
 * after each test.
 */
package com.brisanex.audiorecorder.datalayer;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.idleUntil;
import static com.brisanex.audiorecorder.TestSupport.offMain;
import static com.brisanex.audiorecorder.TestSupport.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.brisanex.audiorecorder.BrisaNexApp;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.events.Event_RecordingStarredUpdate;
import com.brisanex.audiorecorder.events.Event_SignInSuccessful;
import com.brisanex.audiorecorder.models.room.AppDatabase;
import com.brisanex.audiorecorder.models.room.Recording;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirestoreServer;
import com.google.firebase.storage.FirebaseStorage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The app's start-up and its data layer, driven through the handlers as the app's screens and services use them. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The Robolectric application; restartApp calls onCreate again on this same object.
     */
    private BrisaNexApp app;
    /**
     * Every Events subscriber added by listen, so endProcess can unregister it from the default
     * EventBus, which is static and outlives the test.
     */
    private final List<Object> registered = new ArrayList<>();
    /**
     * Root folder handed to FirebaseStorage by signInWithSync; it stays null in tests that never
     * call that helper, so only sync tests may look for object files under it.
     */
    private File storage;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Runs before every test, so each starts with an active Wi-Fi network and with the callbacks
     * registered so far told about it.
     */
    @Before
    public void deviceOnWifi() {
        app = (BrisaNexApp) RuntimeEnvironment.getApplication();
        joinWifi();
    }

    /**
     * Subscribers are unregistered first so no test listener hears the sign-out. The test then
     * signs out, empties the Firestore server and drops the process state, leaving the next test a
     * fresh start.
     */
    @After
    public void endProcess() throws Exception {
        for (Object subscriber : registered) {
            EventBus.getDefault().unregister(subscriber);
        }
        FirebaseAuth.getInstance().signOut();
        FirestoreServer.reset();
        dropProcessState();
    }

    /**
     * Sets up a signed-in user with one album and one recording, then restarts. Start-up alone
     * must reload recordings from Room, albums from Firestore and the user info, and there must be
     * three smart collections.
     */
    @Test
    public void startUpOfAReturningUserReadiesEveryHandler() throws Exception {
        signIn("u-start", "Ada", "ada@example.org");
        String albumId = AlbumHandler.getInstance().createNewAlbum();
        String recordingId = record("Morning Recording", 4000);
        // Waits for the Room row because addNewRecording writes it later; restarting first could
        // close the database before that write.
        idleUntil("the recording in Room", () -> roomRecording(recordingId) != null);

        restartApp();

        idleUntil("recordings loaded from Room", () -> DataHandler.getInstance().getRecordingModels().containsKey(recordingId));
        idleUntil("albums loaded from Firestore", () -> DataHandler.getInstance().getAlbumModels().containsKey(albumId));
        idleUntil("user info fetched", () -> UserInfoHandler.getInstance().getUserLimitsString() != null);
        assertTrue(DataHandler.getInstance().getUserModel().isAuthenticated);
        assertEquals("Ada", DataHandler.getInstance().getUserModel().displayName);
        // Null entries are filtered out, so the check is on three present collections rather than
        // on the list size.
        assertEquals(3, SmartCollectionHandler.getInstance().getSmartCollections().stream().filter(c -> c != null).count());
    }

    /**
     * No sign-in, so the recording is local only. It must survive a restart, and deleting it must
     * drop it from memory at once and remove its Room row and file afterwards.
     */
    @Test
    public void recordingAddedByTheRecorderIsKeptInRoomAndDeletedWithItsFile() throws Exception {
        // Waits for the start-up Room load so the new recording is added to a finished list.
        idleUntil("recordings loaded", () -> DataHandler.getInstance().isLocalDBLoadFinished());
        String id = record("Evening Recording", 61000);
        // The new recording must head the sorted list straight after addNewRecording, before its
        // Room write is confirmed.
        assertEquals(id, DataHandler.getInstance().getSortedRecordingModels().get(0).uuid);
        idleUntil("the recording in Room", () -> roomRecording(id) != null);

        restartApp();
        idleUntil("recordings loaded", () -> DataHandler.getInstance().isLocalDBLoadFinished());
        assertEquals("Evening Recording", DataHandler.getInstance().getSortedRecordingModels().get(0).title);
        // localLocation comes back from Room after the restart, so this check ties the reloaded
        // row to the file record wrote.
        File file = new File(DataHandler.getInstance().getRecordingModels().get(id).localLocation);
        assertTrue(file.exists());

        DataHandler.getInstance().deleteRecording(id);
        // The in-memory removal is checked at once; the Room row and the file are only polled for,
        // since they go later.
        assertFalse(DataHandler.getInstance().getRecordingModels().containsKey(id));
        idleUntil("the row and file gone", () -> roomRecording(id) == null && !file.exists());
    }

    /**
     * Sign-in must post Event_SignInSuccessful, write the platform into the user's Firestore
     * document and fill the user model. Signing out through MainActivity must empty the user id
     * and drop authentication.
     */
    @Test
    public void signInMakesTheUserCurrentAndSignOutClearsIt() throws Exception {
        // Registered before signIn so the success event cannot be missed.
        Events events = listen();
        signIn("u-sign", "Grace", "grace@example.org");
        idleUntil("userLoggedIn answered", () -> events.signedIn);

        assertEquals("u-sign", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("android", FirestoreServer.read("users/u-sign").get("client_platform"));
        assertEquals("Grace", DataHandler.getInstance().getUserModel().displayName);
        // The user-info fetch started by sign-in is allowed to finish before signOut runs.
        idleUntil("user info fetched", () -> UserInfoHandler.getInstance().getUserLimitsString() != null);

        signOut();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After sign-out the user id is the empty string, not null.
        assertEquals("", DataHandler.getInstance().getUserId());
        assertFalse(DataHandler.getInstance().getUserModel().isAuthenticated);
    }

    /**
     * Each album call is followed by idle(300) so the Firestore document and the in-memory album
     * model have both caught up before they are compared.
     */
    @Test
    public void albumIsCreatedFilledEmptiedAndRenamedInFirestoreAndInMemory() throws Exception {
        signIn("u-album", "Alan", "alan@example.org");
        idleUntil("recordings loaded", () -> DataHandler.getInstance().isLocalDBLoadFinished());
        String one = record("One", 3000);
        String two = record("Two", 5000);

        String albumId = AlbumHandler.getInstance().createNewAlbum();
        idle(300);
        // createNewAlbum returns the id at once; the document under albums/<id> names the
        // signed-in uid as its owner.
        assertEquals("u-album", FirestoreServer.read("albums/" + albumId).get("owner_id"));

        AlbumHandler.getInstance().addRecordingsToAlbum(albumId, new ArrayList<>(Arrays.asList(one, two)));
        idle(300);
        // Both ids must be keys of the document's recordings map and of albumRecordings.
        assertEquals(new HashSet<>(Arrays.asList(one, two)), albumRecordingsInFirestore(albumId));
        assertEquals(new HashSet<>(Arrays.asList(one, two)), DataHandler.getInstance().getAlbumModels().get(albumId).albumRecordings.keySet());

        AlbumHandler.getInstance().removeRecordingsFromAlbum(albumId, new ArrayList<>(Arrays.asList(one, two)));
        idle(300);
        assertTrue(albumRecordingsInFirestore(albumId).isEmpty());
        assertTrue(DataHandler.getInstance().getAlbumModels().get(albumId).albumRecordings.isEmpty());

        // updateAlbumTitle takes the old title and then the new one; Firestore and the model must
        // both end on the new one.
        AlbumHandler.getInstance().updateAlbumTitle(albumId, "Untitled collection", "Field notes");
        idle(300);
        assertEquals("Field notes", FirestoreServer.read("albums/" + albumId).get("title"));
        assertEquals("Field notes", DataHandler.getInstance().getAlbumModels().get(albumId).title);
    }

    /**
     * The album belongs to u-owner. A member's removal must therefore change
     * contributed_recordings in the shared_albums document rather than an albums document.
     */
    @Test
    public void memberRemovesTwoOfTheirRecordingsFromAnotherUsersSharedAlbum() throws Exception {
        signIn("u-member", "Mary", "mary@example.org");
        idleUntil("recordings loaded", () -> DataHandler.getInstance().isLocalDBLoadFinished());
        String one = record("One", 3000);
        String two = record("Two", 5000);
        // On the server: u-owner's album, shared with u-member, who has contributed both recordings.
        Map<String, Object> contributed = new HashMap<>();
        for (String id : Arrays.asList(one, two)) {
            // Contributed entries are built with the app's own generateFirestoreRecording, so the
            // app can read them back as album recordings.
            contributed.put(id, DataHandler.getInstance().generateFirestoreRecording(DataHandler.getInstance().getRecordingModels().get(id)));
        }
        Map<String, Object> album = map("uuid", "album-s", "owner_id", "u-owner", "title", "Band practice", "description", "",
                "created_timestamp", new Timestamp(new Date()), "recordings", new HashMap<>());
        // The shared album document is keyed by album uuid, a colon and the token; both users are
        // listed as joined, and the social summary is empty.
        FirestoreServer.write("shared_albums/album-s:tok", map("album", album, "token", "tok", "link", "https://brisanex.example/shared_album/album-s/tok",
                "joined", Arrays.asList("u-owner", "u-member"), "contributed_recordings", contributed, "joined_users_info", new HashMap<>(),
                "social_summary", map("like_count", 0L, "comment_count", 0L, "latest_comments", new HashMap<>())));
        // Only the server was written to, yet the app must pick the shared album up by itself with
        // both contributed recordings in it.
        idleUntil("the shared album loaded", () -> DataHandler.getInstance().getAlbumModels().containsKey("album-s")
                && DataHandler.getInstance().getAlbumModels().get("album-s").albumRecordings.size() == 2);

        AlbumHandler.getInstance().removeRecordingsFromAlbum("album-s", new ArrayList<>(Arrays.asList(one, two)));
        idle(500);
        // The shared document's contributed_recordings must be empty afterwards, and so must the
        // in-memory album.
        assertTrue(((Map<?, ?>) FirestoreServer.read("shared_albums/album-s:tok").get("contributed_recordings")).isEmpty());
        assertTrue(DataHandler.getInstance().getAlbumModels().get("album-s").albumRecordings.isEmpty());
    }

    /**
     * Three recordings are made and two are starred. Slot 2 of the smart collections, the starred
     * ids in preferences and the starred events must all hold exactly those two.
     */
    @Test
    public void starringTwoRecordingsPutsOnlyThemInTheStarredCollection() throws Exception {
        idleUntil("recordings loaded", () -> DataHandler.getInstance().isLocalDBLoadFinished());
        String one = record("One", 1000);
        String two = record("Two", 1000);
        record("Three", 1000);
        // Registered after the recordings and before the starring, so events.starred ends as one,
        // then two, in call order.
        Events events = listen();

        SmartCollectionHandler.getInstance().updateStarredRecordings(one, true);
        SmartCollectionHandler.getInstance().updateStarredRecordings(two, true);

        Set<String> starred = new HashSet<>(Arrays.asList(one, two));
        // Index 2 is the starred collection, and the set comparison is exact, so the unstarred
        // third recording must be absent.
        assertEquals(starred, SmartCollectionHandler.getInstance().getSmartCollections().get(2).recordingIds);
        // The same set is read back from preferences, so the starring is persisted and not only
        // kept in memory.
        assertEquals(starred, PreferenceHandler.getInstance().getStarredRecordingIds(app));
        assertEquals(Arrays.asList(one, two), events.starred);
    }

    /**
     * The account first uploads a recording from this device. After sign-out and the loss of the
     * local file, a fresh sign-in must merge and download it byte for byte, and a delete must then
     * remove both cloud copies.
     */
    @Test
    public void cloudSyncUploadsARecordingThatASecondDeviceMergesAndDownloads() throws Exception {
        signInWithSync("u-sync");
        String id = record("Interview", 90000);
        File local = new File(DataHandler.getInstance().getRecordingModels().get(id).localLocation);
        // The bytes are read before the upload so the storage object and the later download can
        // both be compared with them.
        byte[] audio = Files.readAllBytes(local.toPath());
        // syncState 2 is the state waited for; by then the Firestore document reads sync_state
        // "synced".
        idleUntil("the upload", () -> DataHandler.getInstance().getRecordingModels().get(id).syncState == 2);

        Map<String, Object> document = FirestoreServer.read("recordings/" + id);
        assertEquals("u-sync", document.get("owner_id"));
        assertEquals("synced", document.get("sync_state"));
        // Storage objects are plain files under the storage root: the bucket folder, then
        // users/<uid>/audio/<id>.m4a.
        File object = new File(storage, "default-bucket/users/u-sync/audio/" + id + ".m4a");
        assertArrayEquals(audio, Files.readAllBytes(object.toPath()));

        // The same account on a device without the recording: signed out, the file gone, signed in again.
        signOut();
        // With the local file deleted, the recording can only come back from the cloud.
        assertTrue(local.delete());
        signIn("u-sync", "Sam", "sam@example.org");
        // The download counts as done when the model exists again with syncState 2; the file
        // reappears at the same localLocation.
        idleUntil("the download", () -> DataHandler.getInstance().getRecordingModels().containsKey(id)
                && DataHandler.getInstance().getRecordingModels().get(id).syncState == 2);
        assertArrayEquals(audio, Files.readAllBytes(local.toPath()));
        assertEquals("Interview", roomRecording(id).title);

        DataHandler.getInstance().deleteRecording(id);
        // Both the Firestore document and the storage object must disappear after deleteRecording.
        idleUntil("the cloud copies deleted", () -> !FirestoreServer.exists("recordings/" + id) && !object.exists());
    }

    /**
     * A recording over the plan's synced-minute limit is uploaded. The sync queue must then stop,
     * leave the next recording unsynced and post a single notification.
     */
    @Test
    public void syncedMinutesLimitStopsTheQueueAndPostsItsNotice() throws Exception {
        signInWithSync("u-limit");
        // Longer than the 600 synced minutes of the free plan.
        String allDay = record("All-day session", 11 * 60 * 60 * 1000);
        idleUntil("the upload", () -> DataHandler.getInstance().getRecordingModels().get(allDay).syncState == 2);

        String next = record("Short note", 5000);
        idle(500);
        // STOPPED, syncState 0 and no document together show the short note was held back, not
        // merely slow.
        assertEquals(SyncHandler.State.STOPPED, SyncHandler.getInstance().getSyncState());
        assertEquals(0, DataHandler.getInstance().getRecordingModels().get(next).syncState);
        assertFalse(FirestoreServer.exists("recordings/" + next));

        // Exactly one notification is posted, and its content intent must open MainActivity with
        // selectedTab 6.
        List<Notification> notices = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notices.size());
        Intent opens = shadowOf(notices.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(6, opens.getIntExtra("selectedTab", -1));
    }

    // ---------------------------------------------------------------- the device's part

    /** Storage granted and signed in: the first merge with Firestore runs, after which new recordings sync. */
    private void signInWithSync(String uid) throws Exception {
        // The storage root is set before sign-in so every upload and download, the first merge
        // included, uses the temporary folder.
        storage = temporaryFolder.newFolder("storage");
        FirebaseStorage.setRootDirectory(storage);
        // Granted before sign-in so sync starts with external-storage writing allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idleUntil("recordings loaded", () -> DataHandler.getInstance().isLocalDBLoadFinished());
        signIn(uid, "Sam", "sam@example.org");
        // The preference flag set once the first merge completes is the signal that later
        // recordings will sync.
        idleUntil("the first merge", () -> PreferenceHandler.getInstance().isFireStoreSyncCompleted(app));
    }


    /** Signs out as the account screen makes MainActivity do; onboarding was done before signing in. */
    private void signOut() {
        // Set before the activity is built, so MainActivity starts as it would for a user past
        // onboarding.
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
        // setup() takes the activity through create, start and resume before its own signOut;
        // idle(500) lets the sign-out's follow-up work run.
        Robolectric.buildActivity(MainActivity.class).setup().get().signOut();
        idle(500);
    }


    /** Records as NewAudioRecordService does: a file named after a new id, then addNewRecording. */
    private String record(String title, int durationMs) throws Exception {
        // One fresh random id names both the Room recording and its .m4a file.
        String id = UUID.randomUUID().toString();
        // RecordingHandler gets the id first and is finished last; the file and the model are
        // created in between.
        RecordingHandler.getInstance().startNewRecording(id);
        File file = new File(Environment.getExternalStorageDirectory() + "/" + DataHandler.getInstance().getExternalFolderName() + "/" + id + ".m4a");
        file.getParentFile().mkdirs();
        // The file holds text rather than audio; the sync tests only compare its bytes.
        Files.write(file.toPath(), ("audio of " + title).getBytes());
        // durationMs becomes the recording's duration; the creation time is local time with no
        // zone, in yyyy-MM-dd'T'HH:mm:ss form.
        DataHandler.getInstance().addNewRecording(new Recording(id, title, null, "Location is not set", "", durationMs,
                file.getPath(), "", "", LocalDateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"), false, "", "", false, false, 0,
                new ArrayList<>()));
        RecordingHandler.getInstance().recordingFinished();
        return id;
    }

    private static Recording roomRecording(String id) {
        // Room queries run through offMain. Checked failures become AssertionError so idleUntil
        // lambdas can call this without a throws clause.
        try {
            return offMain(() -> DataHandler.getInstance().getAppDatabase().recordingDao().findById(id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Set<String> albumRecordingsInFirestore(String albumId) {
        // Keys of the album document's recordings map, put in a set so their order does not
        // matter.
        return new HashSet<>(((Map<String, Object>) FirestoreServer.read("albums/" + albumId).get("recordings")).keySet());
    }

    /**
     * Takes alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. Keys must be
     * Strings, and an odd count throws on the missing value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** What the app's screens would hear on the event bus. */
    public static class Events {
        /**
         * volatile because idleUntil polls it while the event bus may set it from another thread.
         */
        public volatile boolean signedIn;
        /**
         * Recording ids in the order their starred updates were posted.
         */
        public final List<String> starred = new ArrayList<>();

        @Subscribe
        public void on(Event_SignInSuccessful event) {
            signedIn = true;
        }

        @Subscribe
        public void on(Event_RecordingStarredUpdate event) {
            starred.add(event.getRecordingId());
        }
    }

    private Events listen() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        // Kept so endProcess unregisters it after the test.
        registered.add(events);
        return events;
    }

    /** The device is on Wi-Fi and tells the callbacks the app registered, as Android does once they are registered. */
    private void joinWifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only callbacks registered at this moment hear onAvailable; ones registered later hear
        // nothing until joinWifi runs again, as restartApp does.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
    }

    /** Android ends the process and starts the app again: files, preferences and the servers stay. */
    private void restartApp() throws Exception {
        // Lets pending main-looper work run before the state is dropped.
        idle(200);
        dropProcessState();
        // onCreate runs on the same Application object, so start-up repeats against the fresh
        // singletons.
        app.onCreate();
        joinWifi();
    }

    /** What dies with the process: the app's singletons and its open database. */
    private static void dropProcessState() throws Exception {
        // Getting the instance and closing it releases the open database before its static
        // reference is cleared.
        AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.close();
        for (Class<?> c : new Class<?>[]{AppDatabase.class, DataHandler.class, SyncHandler.class, AlbumHandler.class,
                SmartCollectionHandler.class, UserInfoHandler.class, AuthHandler.class, ActivitiesHandler.class,
                PublicCollectionHandler.class, SharedRecordingHandler.class, ShareHandler.class, RecordingHandler.class,
                OnboardingHandler.class, AnalyticsHandler.class, GooglePlayBillingHandler.class, FCMTokenHandler.class,
                CrashlyticsHandler.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields whose type is the class itself are nulled, which are the
                // singleton holders; any other static state stays.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
