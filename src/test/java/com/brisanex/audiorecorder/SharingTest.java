/*
 * Robolectric tests that drive the app's sharing flows end to end: sharing a recording, opening
 * share, collection and invite links, liking and commenting, and handling pushes. Documents are
 * seeded and inspected through FirestoreServer, and storage writes go to a per-test folder. Each
 * test signs in through TestSupport.signIn where it needs a user. It then reaches MainActivity
 * either directly through startMain or through DeeplinkActivity in openLink, acts through
 * ShareHandler, SharedRecordingHandler or FirebaseMessagingService, and asserts on server
 * documents, notifications and visible fragments. The handler singletons and the signed-in user
 * survive between tests, so setUp signs out and resets that shared state first, and tearDown
 * closes every screen recorded in the controllers map.
 */
package com.brisanex.audiorecorder;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brisanex.audiorecorder.activities.DeeplinkActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.datalayer.AuthHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.datalayer.SharedRecordingHandler;
import com.brisanex.audiorecorder.fragments.CollectionPreview_Fragment;
import com.brisanex.audiorecorder.fragments.Collection_Fragment;
import com.brisanex.audiorecorder.fragments.Main_Collections_Fragment;
import com.brisanex.audiorecorder.fragments.Main_SharedRecordings_Fragment;
import com.brisanex.audiorecorder.fragments.dialogs.SignInToShareDialogFragment;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.room.Recording;
import com.brisanex.audiorecorder.services.FirebaseMessagingService;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirestoreServer;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Jobs 11-13: sharing a recording, opening a share link and a shared-collection link, likes and
 * comments on a shared recording, and a push notification about a shared collection.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Gives each test a fresh directory, which JUnit deletes afterwards; it holds the storage root
     * and the recording files written by addRecording.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Maps each MainActivity this test started to its controller, so close can drive that instance
     * down its lifecycle; startMain and openLink are the only places that add entries.
     */
    private final Map<MainActivity, ActivityController<MainActivity>> controllers = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Handlers outlive a test: whoever the last test signed in goes, as MainActivity.signOut does it.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            AuthHandler.getInstance(app).signOut();
            DataHandler.getInstance().signOutUser();
            // Sign-out finishes asynchronously, so the reset below waits until no user is left.
            idleUntil("sign-out", () -> FirebaseAuth.getInstance().getCurrentUser() == null);
        }
        // Empties every collection; sharingSignedOutAsksToSignInInstead relies on share_links
        // starting empty.
        FirestoreServer.reset();
        // Uploads land under this test's folder, where the first test looks for the uploaded audio
        // file.
        FirebaseStorage.setRootDirectory(tmp.newFolder("storage"));
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
        // Only sharing uploads here: the sync queue stays idle.
        PreferenceHandler.getInstance().setCloudSyncEnabled(app, false);
        // A feed the last test left open would silence this test's pushes for its recording.
        SharedRecordingHandler.getInstance().setOpenedSharedRecordingId("");
    }

    /** Screens left open would take the next test's links and pushes. */
    @After
    public void tearDown() {
        // Iterates over a copy because close removes entries from controllers, and removing while
        // iterating the live key set would throw ConcurrentModificationException.
        for (MainActivity main : new ArrayList<>(controllers.keySet())) close(main);
    }

    /**
     * Shares rec-1 as owner1, then checks the uploaded file, the share_links document and the link
     * in the chooser text. It then checks that rec-1 enters the shared models only after an app is
     * picked.
     */
    @Test
    public void sharingARecordingUploadsItCreatesItsLinkAndRecordsTheShare() throws Exception {
        TestSupport.signIn("owner1", "Olivia Owner", "olivia@example.org");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        addRecording("rec-1", "Birdsong");

        // share waits for the chooser, so the upload and share-document assertions below run only
        // once it has been started.
        Intent chooser = share(main, "rec-1");
        String link = linkIn(chooser);
        Recording_Model recording = DataHandler.getInstance().getRecordingModels().get("rec-1");

        // The object path is built from the bucket folder, the owner's uid owner1 and the
        // recording uuid rec-1 with the .m4a extension.
        assertTrue(new File(FirebaseStorage.getRootDirectory(), "default-bucket/users/owner1/audio/rec-1.m4a").exists());
        Map<String, Object> shareDoc = FirestoreServer.read("share_links/" + recording.shareDocumentId);
        assertNotNull(shareDoc);
        assertEquals(shareDoc.get("link"), recording.shareLink);
        // The link is passed as the failure message; the offered link is the stored shareLink
        // followed by an sh_id query parameter.
        assertTrue(link, link.startsWith(recording.shareLink + "?sh_id="));

        // Once an app is picked, the chooser's callback records the share.
        assertNull(DataHandler.getInstance().getSharedRecordingModels().get("rec-1"));
        pickAnApp(chooser);
        assertNotNull(DataHandler.getInstance().getSharedRecordingModels().get("rec-1"));
    }

    @Test
    public void sharingSignedOutAsksToSignInInstead() throws Exception {
        // No sign-in here: setUp left no user signed in.
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        addRecording("rec-2", "Rain");

        // Calls ShareHandler directly instead of share(), which would wait for a chooser that this
        // signed-out path never starts.
        ShareHandler.getInstance().startRecordingShare(main, DataHandler.getInstance().getRecordingModels().get("rec-2"));
        idle(200);

        // The dialog is looked up on the framework fragment manager, not the support one, under
        // the tag "dialog".
        assertTrue(main.getFragmentManager().findFragmentByTag("dialog") instanceof SignInToShareDialogFragment);
        // No chooser or other activity was started, and the empty share_links collection shows
        // that no share document was written.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(FirestoreServer.collection("share_links").isEmpty());
    }

    @Test
    public void aShareLinkOpensTheRecordingOnTheSharedTabWhereLikesAndCommentsReachItsOwner() throws Exception {
        String link = shareBirdsongAsOwner();
        // shareBirdsongAsOwner writes exactly one share document, so the first key is its id.
        String shareDocId = FirestoreServer.collection("share_links").keySet().iterator().next();

        TestSupport.signIn("listener1", "Liam Listener", "liam@example.org");
        MainActivity main = openLink(link);

        assertTrue(visibleTab(main) instanceof Main_SharedRecordings_Fragment);
        idleUntil("shared recording listed", () -> findText(visibleTab(main).getView(), "Birdsong") != null);
        // The handler sets its deep-link id to an empty string once the link is handled; the test
        // waits for that before liking and commenting.
        idleUntil("deep link handled", () -> "".equals(SharedRecordingHandler.getInstance().getDeepLinkSharedRecordingId()));

        // The listener finds the shared recording under the owner's recording uuid rec-1.
        SharedRecording_Model shared = DataHandler.getInstance().getSharedRecordingModels().get("rec-1");
        SharedRecordingHandler.getInstance().addLike(shared);
        SharedRecordingHandler.getInstance().addComment(shared, "Lovely birds");
        idle(200);

        // A like document takes the liker's uid as its id, so it can be read directly. Comments
        // get their own ids, so the comments collection is checked by size and content instead.
        Map<String, Object> like = FirestoreServer.read("share_links/" + shareDocId + "/likes/listener1");
        assertEquals("Liam Listener", like.get("owner_name"));
        Map<String, Map<String, Object>> comments = FirestoreServer.collection("share_links/" + shareDocId + "/comments");
        assertEquals(1, comments.size());
        assertEquals("Lovely birds", comments.values().iterator().next().get("text"));
    }

    @Test
    public void commentOpensTheSharedRecordingsFeedWhereItsCommentsAreReadAndWritten() throws Exception {
        String link = shareBirdsongAsOwner();
        // Path of the comments subcollection under the only share document.
        String comments = "share_links/" + FirestoreServer.collection("share_links").keySet().iterator().next() + "/comments";
        // A comment is seeded server-side 60000 ms in the past, before the listener opens the
        // link.
        FirestoreServer.write(comments + "/c1", map("uuid", "c1", "text", "Such clear birds", "owner_id", "owner1",
                "owner_name", "Olivia Owner", "owner_avatar", "", "created_timestamp", new Timestamp(new Date(System.currentTimeMillis() - 60000))));
        TestSupport.signIn("listener1", "Liam Listener", "liam@example.org");
        MainActivity main = openLink(link);
        idleUntil("shared recording listed", () -> findText(visibleTab(main).getView(), "Birdsong") != null);
        // The link opened the feed, which shows the comments as they load; its close button hides it.
        View feed = main.findViewById(R.id.component_activity_feed);
        idleUntil("feed opened by the link", () -> feed.getVisibility() == View.VISIBLE);
        idleUntil("comments loaded into the open feed", () -> findText(feed, "Such clear birds") != null);
        feed.findViewById(R.id.cancel_iv).performClick();
        assertEquals(View.GONE, feed.getVisibility());
        // An empty opened id means no feed is open now.
        assertEquals("", SharedRecordingHandler.getInstance().getOpenedSharedRecordingId());

        // Reopens the feed as a user would, through the recording row's more-options menu.
        visibleTab(main).getView().findViewById(R.id.more_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not click popup items itself, so the menu's listener is called directly
        // with the comment action's item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_comment));
        idle(200);
        assertEquals(View.VISIBLE, feed.getVisibility());
        // The feed's action bar shows the recording's title.
        assertEquals("Birdsong", ((TextView) feed.findViewById(R.id.actionbar_title)).getText().toString());
        assertNotNull(findText(feed, "Such clear birds"));

        View send = feed.findViewById(R.id.send_button);
        // The send button is hidden while the comment box is still empty.
        assertEquals(View.GONE, send.getVisibility());
        ((TextView) feed.findViewById(R.id.add_comment)).setText("Lovely take");
        send.performClick();
        idle(200);
        // Sorted so that the order of the server's map does not matter; "Lovely take" sorts before
        // "Such clear birds".
        assertEquals(Arrays.asList("Lovely take", "Such clear birds"), FirestoreServer.collection(comments).values().stream()
                .map(doc -> (String) doc.get("text")).sorted().collect(Collectors.toList()));
        assertNotNull(findText(feed, "Such clear birds"));
        assertNotNull(findText(feed, "Lovely take"));
    }

    @Test
    public void aSharedCollectionLinkOpenedSignedInJoinsTheCollection() throws Exception {
        // The seeded collection document is shared_albums/album-1:tok1, and its link ends in
        // /shared_album/album-1/tok1.
        String link = seedSharedCollection("album-1", "tok1", "Field trip", "owner1");
        TestSupport.signIn("listener1", "Liam Listener", "liam@example.org");

        MainActivity main = openLink(link);

        // Opening the link signed in adds listener1 to the document's joined list.
        List<?> joined = (List<?>) FirestoreServer.read("shared_albums/album-1:tok1").get("joined");
        assertTrue(joined.toString(), joined.contains("listener1"));
        assertTrue(visibleTab(main) instanceof Main_Collections_Fragment);
        idle(200);
        // The collection opens in main_container as a Collection_Fragment, whose collectionId
        // argument is the album id without the token.
        Fragment opened = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(String.valueOf(opened), opened instanceof Collection_Fragment);
        assertEquals("album-1", opened.getArguments().getString("collectionId"));
    }

    @Test
    public void aSharedCollectionLinkOpenedSignedOutOnlyPreviewsIt() throws Exception {
        String link = seedSharedCollection("album-1", "tok1", "Field trip", "owner1");

        MainActivity main = openLink(link);

        // Signed out, joined stays exactly [owner1], and only a CollectionPreview_Fragment opens.
        assertEquals(Arrays.asList("owner1"), FirestoreServer.read("shared_albums/album-1:tok1").get("joined"));
        assertTrue(visibleTab(main) instanceof Main_Collections_Fragment);
        idle(200);
        Fragment opened = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(String.valueOf(opened), opened instanceof CollectionPreview_Fragment);
    }

    @Test
    public void anInviteLinkKeepsItsCodeForTheNextSignIn() throws Exception {
        // An active referral code owned by owner1 that no one has redeemed yet.
        FirestoreServer.write("user_referral_codes/friend42", map("code", "friend42", "owner_id", "owner1", "active", true,
                "redeemed_by", new ArrayList<>()));

        // The invite link carries the code friend42 in its path and also an sh_id query parameter.
        Activity deeplink = Robolectric.buildActivity(DeeplinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://brisanex.example/invite/friend42?sh_id=ev7"))).setup().get();
        idleUntil("link handed to MainActivity", () -> shadowOf(deeplink).peekNextStartedActivity() != null);
        // getIntExtra defaults to 0 here, so the -1 shows the handover set selectedTab explicitly;
        // the started intent is consumed without launching MainActivity.
        assertEquals(-1, shadowOf(deeplink).getNextStartedActivity().getIntExtra("selectedTab", 0));
        // Signing in only after the link was handled checks that the code was kept until a user
        // exists.
        TestSupport.signIn("listener1", "Liam Listener", "liam@example.org");

        // These are static flags on DataHandler; the test waits for the result flag and then reads
        // the success flag.
        idleUntil("referral result", () -> DataHandler.HAS_REFERRAL_RESULT);
        assertTrue(DataHandler.IS_REFERRAL_SUCCESSFUL);
        // The redeeming user's document records the code in referred_by.
        assertEquals("friend42", FirestoreServer.read("users/listener1").get("referred_by"));
    }

    @Test
    public void recordingsAddedPushOpensTheCollectionOnTheCollectionsTab() throws Exception {
        // listener1 is seeded as a member of album-1, owned by owner1.
        seedSharedCollection("album-1", "tok1", "Field trip", "owner1", "listener1");
        TestSupport.signIn("listener1", "Liam Listener", "liam@example.org");

        // create() gives the service a context before messages are delivered to it.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // The user's own additions raise no notification.
        service.onMessageReceived(recordingsAdded("listener1", "Liam Listener"));
        service.onMessageReceived(recordingsAdded("owner1", "Olivia Owner"));
        idle(200);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Of the two messages, only owner1's posted a notification.
        assertEquals(1, notifications.size());
        // The text combines owner_name from the payload with its recordings_count of 2.
        assertEquals("Olivia Owner added 2 recordings to the collection",
                shadowOf(notifications.get(0)).getContentText().toString());
        // The saved intent of the notification's PendingIntent is started as if the notification
        // were tapped.
        Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        MainActivity main = startMain(opens);
        assertTrue(visibleTab(main) instanceof Main_Collections_Fragment);
        idle(200);
        Fragment opened = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(String.valueOf(opened), opened instanceof Collection_Fragment);
        assertEquals("album-1", opened.getArguments().getString("collectionId"));
    }

    @Test
    public void anAdditionByAnotherMemberShowsWhenTheActivityTabOpens() throws Exception {
        seedSharedCollection("album-1", "tok1", "Field trip", "owner1", "listener1");
        TestSupport.signIn("listener1", "Liam Listener", "liam@example.org");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Opens tab 2 once before Zoe exists, so her name is absent at first.
        tabs.getTabAt(2).select();
        idle(200);
        assertNull(findText(visibleTab(main).getView(), "Zoe"));
        // Leaves tab 2 so that selecting it below opens it again.
        tabs.getTabAt(0).select();

        // Zoe joins while the app runs.
        FirestoreServer.update("shared_albums/album-1:tok1", map("joined", Arrays.asList("owner1", "listener1", "zoe"),
                "joined_users_info.zoe", map("name", "Zoe", "avatar", "", "joined_at", new Timestamp(new Date(System.currentTimeMillis() + 60000)))));
        idle(200);
        tabs.getTabAt(2).select();
        idle(200);
        assertNotNull(findText(visibleTab(main).getView(), "Zoe"));
    }

    @Test
    public void aLikePushNotifiesAndEachNotificationOpensItsOwnTarget() throws Exception {
        // owner1 is seeded as a member of album-1, owned by owner2, so owner2's addition push
        // concerns owner1.
        seedSharedCollection("album-1", "tok1", "Field trip", "owner2", "owner1");
        TestSupport.signIn("owner1", "Olivia Owner", "olivia@example.org");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        addRecording("rec-1", "Birdsong");
        // Sharing and picking an app puts rec-1 in the shared models, where the like push updates
        // its counts.
        pickAnApp(share(main, "rec-1"));
        String shareDocId = DataHandler.getInstance().getRecordingModels().get("rec-1").shareDocumentId;

        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // A like push for rec-1's share document, reporting a like count of 3 and a comment count
        // of 1.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("activity_type", "like")
                .addData("share_link_id", shareDocId).addData("like_owner_id", "listener1").addData("like_owner_name", "Liam")
                .addData("recording_title", "Birdsong").addData("notification_timestamp", "2026-12-17T10:00:00.000Z")
                .addData("recording_like_count", "3").addData("recording_comment_count", "1").build());
        idle(200);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification liked = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Liam liked the recording", shadowOf(liked).getContentText().toString());
        // The shared model's like count is taken from recording_like_count.
        assertEquals(3, DataHandler.getInstance().getSharedRecordingModels().get("rec-1").likeCount);

        // A second notification is posted before the first one is tapped.
        service.onMessageReceived(recordingsAdded("owner2", "Otto"));
        idle(200);
        // The like notification still carries its own recording id after the collection
        // notification is posted.
        Intent opensLiked = shadowOf(liked.contentIntent).getSavedIntent();
        assertEquals("rec-1", opensLiked.getStringExtra("sharedRecordingId"));
        MainActivity fromLike = startMain(opensLiked);
        assertTrue(visibleTab(fromLike) instanceof Main_SharedRecordings_Fragment);
        idleUntil("feed opened", () -> fromLike.findViewById(R.id.component_activity_feed).getVisibility() == View.VISIBLE);
        // setUp cleared the opened id, so rec-1 here comes from the tapped like notification.
        assertEquals("rec-1", SharedRecordingHandler.getInstance().getOpenedSharedRecordingId());
        // After the second push, index 0 holds the collection notification, whose intent carries
        // album-1.
        Intent opensAdded = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("album-1", opensAdded.getStringExtra("collectionId"));

        // A comment push updates the recording's counts as a like push does.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("activity_type", "comment")
                .addData("share_link_id", shareDocId).addData("comment_owner_id", "listener1").addData("comment_owner_name", "Liam")
                .addData("comment_text", "Lovely").addData("recording_title", "Birdsong").addData("notification_timestamp", "2026-12-17T11:00:00.000Z")
                .addData("recording_like_count", "3").addData("recording_comment_count", "2").build());
        idle(200);
        // The comment push's recording_comment_count of 2 replaces the earlier count of 1.
        assertEquals(2, DataHandler.getInstance().getSharedRecordingModels().get("rec-1").commentCount);
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity startMain(Intent intent) {
        // setup() runs the activity through create, start and resume; registering the controller
        // lets tearDown close the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.put(controller.get(), controller);
        // Returns only after the local database load finishes, so recordings added afterwards are
        // not raced by that load.
        idleUntil("local data loaded", () -> DataHandler.getInstance().isLocalDBLoadFinished());
        return controller.get();
    }

    private void close(MainActivity main) {
        // main must have been registered by startMain or openLink; remove returns its controller,
        // which is then driven through pause, stop and destroy.
        controllers.remove(main).pause().stop().destroy();
    }

    /** Olivia shares her recording Birdsong and signs out; returns its link. */
    private String shareBirdsongAsOwner() throws Exception {
        TestSupport.signIn("owner1", "Olivia Owner", "olivia@example.org");
        MainActivity ownerMain = startMain(new Intent(app, MainActivity.class));
        addRecording("rec-1", "Birdsong");
        String link = linkIn(share(ownerMain, "rec-1"));
        // The owner is signed out and their screen closed, so the caller can sign in another user
        // and open the link with a new screen.
        ownerMain.signOut();
        idleUntil("owner signed out", () -> FirebaseAuth.getInstance().getCurrentUser() == null);
        close(ownerMain);
        return link;
    }

    /** A link tapped elsewhere: DeeplinkActivity takes it and hands over to MainActivity. */
    private MainActivity openLink(String link) {
        Activity deeplink = Robolectric.buildActivity(DeeplinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The handover can happen after setup returns, so the test idles until an activity has
        // been started.
        idleUntil("link handed to MainActivity", () -> shadowOf(deeplink).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peek only looked at.
        Intent next = shadowOf(deeplink).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Unlike startMain, this does not wait for the local data load; callers idle for what they
        // need.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Returns the first visible fragment in tab_container, or null when no tab is visible.
     */
    private Fragment visibleTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.tab_container && f.isVisible()) return f;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first TextView whose text contains the given string
     * rather than equals it; for example, "Birdsong" matches a title that is "Birdsong" or any
     * longer text containing it. It returns null when nothing matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A recording made on this device: its file, handed to DataHandler as the recorder does. */
    private void addRecording(String uuid, String title) throws Exception {
        // The file is named after the uuid in this test's temporary folder, for example rec-1.m4a.
        File file = new File(tmp.getRoot(), uuid + ".m4a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Eight bytes are written so the file exists and is not empty when it is uploaded.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The Recording row is given the written file's absolute path.
        DataHandler.getInstance().addNewRecording(new Recording(uuid, title, null, "Garden", "", 4000,
                file.getAbsolutePath(), "", "", "2024-05-01T10:00:00", false, "", "", false, false, 0, new ArrayList<>()));
        // addNewRecording completes asynchronously, so the method returns only once the model
        // appears under its uuid.
        idleUntil("recording " + uuid, () -> DataHandler.getInstance().getRecordingModels().get(uuid) != null);
    }

    /** Shares as the recording's row menu, the player and the recorder do; returns the chooser opened. */
    private Intent share(MainActivity main, String uuid) {
        ShareHandler.getInstance().startRecordingShare(main, DataHandler.getInstance().getRecordingModels().get(uuid));
        // The share flow starts the chooser asynchronously, so the test waits until the activity
        // starts one.
        idleUntil("share chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser intent wraps the share intent that linkIn reads.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /** The user picks an app in the chooser, which tells the chooser's callback. */
    private void pickAnApp(Intent chooser) throws Exception {
        // The chooser's result IntentSender is sent with the picked component in
        // EXTRA_CHOSEN_COMPONENT, as the system does once an app is chosen.
        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        callback.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "com.example.chat.Send")), null, null);
        // Gives the callback time to record the share.
        idle(200);
    }

    /** The link in the text the chooser offers to the picked app. */
    private static String linkIn(Intent chooser) {
        // The offered text sits in the EXTRA_TEXT of the intent wrapped by the chooser.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        int start = text.indexOf("https://");
        return text.substring(start, text.indexOf(' ', start));
    }

    /** The data message the backend sends members when someone adds two recordings to album-1. */
    private static RemoteMessage recordingsAdded(String ownerId, String ownerName) throws Exception {
        // shared_album_id uses the document id form album-1:tok1, and recordings_count 2 feeds the
        // "added 2 recordings" text.
        JSONObject payload = new JSONObject().put("shared_album_id", "album-1:tok1").put("shared_album_title", "Field trip")
                .put("owner_id", ownerId).put("owner_name", ownerName).put("owner_avatar", "").put("recordings_count", 2);
        // The payload travels as a JSON string inside the data message, next to notification_type.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("notification_type", "recordings_added")
                .addData("json_payload", payload.toString()).build();
    }

    /** A collection its owner shared (server side, as generateSharedAlbum leaves it); returns its link. */
    private String seedSharedCollection(String albumId, String token, String title, String owner, String... members) {
        Map<String, Object> info = new HashMap<>();
        List<String> joined = new ArrayList<>();
        // The owner comes first, then the members, and each one gets an info entry whose name is
        // their uid.
        for (String uid : concat(owner, members)) {
            joined.add(uid);
            info.put(uid, map("name", uid, "avatar", "", "joined_at", new Timestamp(new Date())));
        }
        String link = "https://brisanex.example/shared_album/" + albumId + "/" + token;
        FirestoreServer.write("shared_albums/" + albumId + ":" + token, map(
                "album", map("uuid", albumId, "owner_id", owner, "title", title, "description", "",
                        "created_timestamp", new Timestamp(new Date()), "recordings", new HashMap<>()),
                "token", token, "link", link, "owner_id", owner, "joined", joined, "joined_users_info", info,
                "contributed_recordings", new HashMap<>(),
                "social_summary", map("like_count", 0, "comment_count", 0, "latest_comments", new HashMap<>())));
        return link;
    }

    private static List<String> concat(String first, String... rest) {
        List<String> all = new ArrayList<>(Arrays.asList(rest));
        // Puts first at index 0, ahead of the rest, keeping their order.
        all.add(0, first);
        return all;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are read as key, value pairs: keys must be Strings, an odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
