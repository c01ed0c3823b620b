/*
 * Drives the collections features through MainActivity's screens under Robolectric, as a user
 * would: creating and renaming a collection, adding and removing sounds, sharing, joining,
 * comments, members, leaving, deleting, the collection limit, the starred smart collection and the
 * signed-out preview. Each test signs in with TestSupport.signIn, or stays signed out, and opens
 * MainActivity on the collections tab. It then adds recordings through DataHandler and clicks
 * rows, popup-menu items and dialog buttons. Results are checked on screen, in the documents
 * FirestoreServer returns, and in DataHandler's album models. The handlers are singletons that
 * outlive a test, so @Before signs out, and every controller in mControllers is torn down in
 * @After.
 */
package com.brisanex.audiorecorder.collections;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.idleUntil;
import static com.brisanex.audiorecorder.TestSupport.offMain;
import static com.brisanex.audiorecorder.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brisanex.audiorecorder.Constants;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.CollectionCommentsActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.AuthHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.SmartCollectionHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.fragments.CollectionPreview_Fragment;
import com.brisanex.audiorecorder.fragments.Collection_Fragment;
import com.brisanex.audiorecorder.fragments.SmartCollection_Fragment;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.brisanex.audiorecorder.models.room.Recording;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirestoreServer;
import com.google.firebase.functions.FirebaseFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Collections, their comments and members, smart collections and the activity feed, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class CollectionsTest {

    /** Each test starts signed out with no collections, as after the app's own sign-out (the handlers outlive a test). */
    @Before
    public void startSignedOut() {
        // AuthHandler's sign-out runs only while a user is signed in, but DataHandler.signOutUser
        // is called either way, so data left by a signed-out test is cleared as well.
        if (DataHandler.getInstance().isUserSignedIn()) {
            AuthHandler.getInstance(RuntimeEnvironment.getApplication()).signOut();
        }
        DataHandler.getInstance().signOutUser();
        // Sign-out completes asynchronously; the test waits on the looper until DataHandler
        // reports no user.
        idleUntil("sign-out", () -> !DataHandler.getInstance().isUserSignedIn());
    }

    /**
     * Holds every activity controller a test starts, so closeActivities can destroy them after the
     * test and switchUser can close them before it changes user.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @After
    public void closeActivities() {
        for (ActivityController<?> c : mControllers) {
            try {
                // Each controller is paused, stopped and destroyed in turn. A RuntimeException is
                // swallowed because the app may already have finished or destroyed that activity
                // itself.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
    }

    @Test
    public void createRenameAddTwoSoundsAndRemoveOne() throws Exception {
        // Collections can only be created by a signed-in user, so the owner signs in before
        // MainActivity opens.
        signIn("owner-1", "Olive Owner", "olive@example.org");
        MainActivity main = startMain(Constants.DEEPLINK_COLLECTIONS_TAB);
        addRecording(main, "rec-a", "Birdsong", "2026-11-02T08:00:00");
        addRecording(main, "rec-b", "Rain on the roof", "2026-11-03T09:30:00");

        // Clicking the "my collection" row creates a new album and opens Collection_Fragment for
        // it. The album's id is read from the fragment's arguments and then used to find its
        // documents.
        click(rowWithText(main, main.getString(R.string.tab_collections_collection_my_description), R.id.layout));
        Collection_Fragment collection = detailFragment(main, Collection_Fragment.class);
        String albumId = collection.getArguments().getString("collectionId");

        // The new collection opens in edit mode: type a title and finish.
        EditText editTitle = collection.getView().findViewById(R.id.edit_title);
        // A new collection opens in edit mode, so the title field must already be visible before
        // text is typed into it.
        assertEquals(View.VISIBLE, editTitle.getVisibility());
        editTitle.setText("Field trip");
        click(collection.getView().findViewById(R.id.finish_edit_button));
        idle(200);
        // The new title is checked twice: on screen, and in the album's document in
        // FirestoreServer.
        assertEquals("Field trip", ((TextView) collection.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("Field trip", FirestoreServer.read("albums/" + albumId).get("title"));

        // Menu → Add sounds: pick both recordings.
        menu(collection.getView().findViewById(R.id.more_button), R.id.add_sounds);
        // Add sounds opens a support DialogFragment, while the remove, privacy, members, leave and
        // delete dialogs are platform android.app.DialogFragment instances. The two helpers look
        // in different fragment managers.
        DialogFragment addSounds = supportDialog(main);
        click(rowWithText(addSounds.getView(), "Birdsong", R.id.item_layout));
        click(rowWithText(addSounds.getView(), "Rain on the roof", R.id.item_layout));
        click(addSounds.getView().findViewById(R.id.button_ok));
        idle(300);

        // The album's recordings field is a map keyed by recording uuid, which is why its size
        // counts the sounds and containsKey names the one that is left.
        Map<String, Object> recordings = (Map<String, Object>) FirestoreServer.read("albums/" + albumId).get("recordings");
        assertEquals(2, recordings.size());
        // The local album model has to agree with the stored document, so the collection screen
        // and the collections tab count the same sounds.
        assertEquals(2, DataHandler.getInstance().getAlbumModels().get(albumId).albumRecordings.size());
        assertNotNull(findText(collection.getView(), "Birdsong"));
        assertNotNull(findText(collection.getView(), "Rain on the roof"));

        // Remove one through its row menu and the confirmation dialog.
        menu(rowWithText(collection.getView(), "Birdsong", R.id.item_layout).findViewById(R.id.more_options), R.id.remove_from_collection);
        // Removing a sound asks for confirmation first; the sound is only removed once OK is
        // pressed.
        android.app.DialogFragment remove = platformDialog(main);
        click(remove.getView().findViewById(R.id.button_ok));
        idle(300);

        recordings = (Map<String, Object>) FirestoreServer.read("albums/" + albumId).get("recordings");
        assertEquals(1, recordings.size());
        // Birdsong was removed, so rec-b is the key that remains.
        assertTrue(recordings.containsKey("rec-b"));
        Album_Model album = DataHandler.getInstance().getAlbumModels().get(albumId);
        assertEquals(1, album.albumRecordings.size());

        // Back on the collections tab the row shows the collection with its one sound.
        main.onBackPressed();
        // Back pops the collection screen, and the 300 ms wait lets the collections tab update
        // before its row is read.
        idle(300);
        assertNoCollectionShown(main);
        View row = rowWithText(main, "Field trip", R.id.item_layout);
        // With one sound left, the row shows the one-sound text rather than a count.
        assertEquals(main.getString(R.string.generic_one_sound), ((TextView) row.findViewById(R.id.description)).getText().toString());

        // Privacy settings from the row's menu open the collection, then its dialog; Back at once leaves both.
        click(row.findViewById(R.id.more));
        // The menu item is picked here without the menu helper, so Back is pressed before the
        // looper runs. This checks that a Back pressed at once also removes the collection and its
        // privacy dialog that are still opening.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.privacy_settings));
        main.onBackPressed();
        idle(400);
        assertNoCollectionShown(main);
        assertNull(main.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void shareJoinCommentMembersLeaveAndDelete() throws Exception {
        // The owner makes a collection of four sounds and shares it with the group.
        signIn("owner-2", "Olive Owner", "olive@example.org");
        MainActivity main = startMain(Constants.DEEPLINK_COLLECTIONS_TAB);
        // Each recording's date is built from its index, with day digit i + 1, so i = 3 gives day
        // 04. The string holds a valid day for up to nine titles.
        String[] titles = {"Scales", "Warm-up", "Chorus take", "Bridge idea"};
        for (int i = 0; i < titles.length; i++) {
            addRecording(main, "band-" + i, titles[i], "2026-10-0" + (i + 1) + "T18:00:00");
        }
        click(rowWithText(main, main.getString(R.string.tab_collections_collection_my_description), R.id.layout));
        Collection_Fragment collection = detailFragment(main, Collection_Fragment.class);
        String albumId = collection.getArguments().getString("collectionId");
        ((EditText) collection.getView().findViewById(R.id.edit_title)).setText("Band practice");
        click(collection.getView().findViewById(R.id.finish_edit_button));
        menu(collection.getView().findViewById(R.id.more_button), R.id.add_sounds);
        DialogFragment addSounds = supportDialog(main);
        for (String title : titles) {
            click(rowWithText(addSounds.getView(), title, R.id.item_layout));
        }
        click(addSounds.getView().findViewById(R.id.button_ok));

        // The privacy dialog is opened from the collection's own menu. Clicking group_layout
        // shares the album, which writes a shared_albums document whose album.uuid is this album's
        // id.
        menu(collection.getView().findViewById(R.id.more_button), R.id.privacy_settings);
        android.app.DialogFragment privacy = platformDialog(main);
        click(privacy.getView().findViewById(R.id.group_layout));
        idleUntil("the shared album", () -> !FirestoreServer.whereEqualTo("shared_albums", "album.uuid", albumId).isEmpty());
        // The OK button is expected to be visible only after sharing has finished, which is why it
        // is checked after the wait.
        assertEquals(View.VISIBLE, privacy.getView().findViewById(R.id.button_ok).getVisibility());
        click(privacy.getView().findViewById(R.id.button_ok));
        Album_Model shared = DataHandler.getInstance().getAlbumModels().get(albumId);
        assertTrue(shared.isSharedCollection);
        // The share link must end with the album id and its token. The message on failure is the
        // link itself.
        assertTrue(shared.shareLink, shared.shareLink.endsWith("/shared_album/" + albumId + "/" + shared.token));
        // A shared album's document key joins the album id and the token with a colon, for example
        // "abc:t1" for album abc with token t1.
        String sharedAlbumId = albumId + ":" + shared.token;
        main = switchUser(main, "member-2", "Mia Member", "mia@example.org");

        // The second user joins through the link (as DeeplinkActivity does) and the shared album reaches them.
        Map<String, Object> join = new HashMap<>();
        // The callable receives the same id that appears in the link, albumId:token.
        join.put("sharedAlbumId", sharedAlbumId);
        FirebaseFunctions.getInstance().getHttpsCallable("joinSharedAlbum").call(join);
        // The call's result is not awaited here; the album is only there once DataHandler has
        // loaded it for the member.
        idleUntil("the joined album", () -> DataHandler.getInstance().getAlbumModels().get(albumId) != null);
        // The joined album keeps the owner's id, and the owner is the one the member's row then
        // names.
        assertEquals("owner-2", DataHandler.getInstance().getAlbumModels().get(albumId).ownerId);
        assertTrue(((List<?>) FirestoreServer.read("shared_albums/" + sharedAlbumId).get("joined")).contains("member-2"));
        View row = rowWithText(main, "Band practice", R.id.item_layout);
        // For a member, the row's description names the owner, rather than the number of sounds it
        // shows for the owner.
        assertEquals("From Olive Owner", ((TextView) row.findViewById(R.id.description)).getText().toString());

        // With all sounds listed, a comment written on the comments page shows in the collection.
        click(row);
        // The collection screen is looked up again after the click, because opening a collection
        // creates a new Collection_Fragment.
        collection = detailFragment(main, Collection_Fragment.class);
        // The collapsed list offers "View all (4)", with the count taken from the four recordings,
        // and clicking it lists every sound, Scales among them.
        click(rowWithText(collection.getView(), "View all (4) sounds", R.id.item_layout));
        assertNotNull(findText(collection.getView(), "Scales"));
        // The add-comment row starts CollectionCommentsActivity. Robolectric records that start
        // without running the activity, so the test builds it from the started intent and
        // registers its controller for teardown.
        click(rowWithText(collection.getView(), main.getString(R.string.collections_add_comment), R.id.layout));
        ActivityController<CollectionCommentsActivity> commentsController =
                Robolectric.buildActivity(CollectionCommentsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        mControllers.add(commentsController);
        CollectionCommentsActivity comments = commentsController.get();
        ((EditText) comments.findViewById(R.id.add_comment)).setText("Great bridge!");
        click(comments.findViewById(R.id.send_button));
        // Sending a comment changes the album model's commentCount, so the wait ends once that
        // count is 1.
        idleUntil("the comment summary", () -> DataHandler.getInstance().getAlbumModels().get(albumId).commentCount == 1);
        assertNotNull(findText(comments.getWindow().getDecorView(), "Great bridge!"));
        click(comments.findViewById(R.id.back_iv));
        // The back arrow finishes the activity; pause and stop then stand in for the system, and
        // destroy is left to @After.
        assertTrue(comments.isFinishing());
        commentsController.pause().stop();
        idle(300);
        // On returning, the collection still shows its expanded list with the new comment.
        assertNotNull(findText(collection.getView(), "Scales"));
        assertNotNull(findText(collection.getView(), "Great bridge!"));

        // The members dialog lists both users.
        menu(collection.getView().findViewById(R.id.more_button), R.id.view_members);
        android.app.DialogFragment members = platformDialog(main);
        assertNotNull(findText(members.getView(), "Olive Owner"));
        assertNotNull(findText(members.getView(), "Mia Member"));
        click(members.getView().findViewById(R.id.button_ok));

        // The activity tab's comments card shows it, and takes a reply.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // The newly selected tab fills after the 300 ms wait, before the comments card is looked
        // up.
        idle(300);
        // The card is clicked and then found again by its text, because the click can rebind it,
        // so a view held from before might not be the one now on screen.
        click(rowWithText(main, "Great bridge!", R.id.card_layout));
        View card = rowWithText(main, "Great bridge!", R.id.card_layout);
        ((EditText) card.findViewById(R.id.add_comment)).setText("See you Tuesday");
        click(card.findViewById(R.id.send_button));
        // The reply must show in the card's comments, and the shared album's comments collection
        // must now hold both comments.
        assertNotNull(rowWithText(main, "See you Tuesday", R.id.comments_layout));
        assertEquals(2, FirestoreServer.collection("shared_albums/" + sharedAlbumId + "/comments").size());
        // Its open button opens the collection, then its comments; Back at once leaves both.
        card.findViewById(R.id.button_open).performClick();
        // Back is pressed before the looper runs, so the collection and its comments screen, which
        // the open button posts, are both expected to be left. The assertions check that no
        // collection is shown and no activity was started.
        main.onBackPressed();
        idle(400);
        assertNoCollectionShown(main);
        assertNull(shadowOf(main).getNextStartedActivity());

        // The member leaves.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The wait lets the collections list refill before the row is clicked.
        idle(300);
        click(rowWithText(main, "Band practice", R.id.item_layout));
        collection = detailFragment(main, Collection_Fragment.class);
        menu(collection.getView().findViewById(R.id.more_button), R.id.leave_collection);
        click(platformDialog(main).getView().findViewById(R.id.button_ok));
        // Leaving removes the album from the member's models, and the member's id is dropped from
        // the joined list.
        idleUntil("leaving", () -> DataHandler.getInstance().getAlbumModels().get(albumId) == null);
        assertFalse(((List<?>) FirestoreServer.read("shared_albums/" + sharedAlbumId).get("joined")).contains("member-2"));

        // The owner deletes it, and with it the shared album.
        main = switchUser(main, "owner-2", "Olive Owner", "olive@example.org");
        // After switching back, the owner's albums load again; the wait also requires
        // isSharedCollection, so the menu offers delete for a shared collection.
        idleUntil("the owner's shared album", () -> DataHandler.getInstance().getAlbumModels().get(albumId) != null
                && DataHandler.getInstance().getAlbumModels().get(albumId).isSharedCollection);
        click(rowWithText(main, "Band practice", R.id.item_layout));
        collection = detailFragment(main, Collection_Fragment.class);
        menu(collection.getView().findViewById(R.id.more_button), R.id.delete_collection);
        click(platformDialog(main).getView().findViewById(R.id.button_ok));
        // Deleting removes the album document first. The shared_albums document and the local
        // model are then checked to be gone too; FirestoreServer.read returns null for a missing
        // document.
        idleUntil("deleting", () -> FirestoreServer.read("albums/" + albumId) == null);
        assertNull(FirestoreServer.read("shared_albums/" + sharedAlbumId));
        assertNull(DataHandler.getInstance().getAlbumModels().get(albumId));
    }

    @Test
    public void atTheCollectionLimitCreatingIsRefusedWithAMessage() {
        signIn("owner-5", "Finn Free", "finn@example.org");
        MainActivity main = startMain(Constants.DEEPLINK_COLLECTIONS_TAB);
        // The test relies on the limit being 10, so this is checked first, and then the ten albums
        // are created straight through AlbumHandler rather than through the UI.
        assertEquals(10, UserInfoHandler.MAX_COLLECTION_LIMIT);
        for (int i = 0; i < 10; i++) {
            assertNotNull(AlbumHandler.getInstance().createNewAlbum());
        }
        idle(300);

        // An eleventh creation from the UI is refused with a toast. The local and stored album
        // counts stay at 10, and no collection screen opens.
        click(rowWithText(main, main.getString(R.string.tab_collections_collection_my_description), R.id.layout));
        assertEquals("You can't have more than 10 collections at the same time!", ShadowToast.getTextOfLatestToast());
        assertEquals(10, DataHandler.getInstance().getAlbumModels().size());
        assertEquals(10, FirestoreServer.whereEqualTo("albums", "owner_id", "owner-5").size());
        assertNoCollectionShown(main);
    }

    @Test
    public void starredSmartCollectionListsTheStarredRecordings() throws Exception {
        // No user signs in here, so the starred smart collection is checked while signed out.
        MainActivity main = startMain(Constants.DEEPLINK_COLLECTIONS_TAB);
        addRecording(main, "star-a", "Owl at night", "2026-09-01T22:00:00");
        addRecording(main, "star-b", "Traffic", "2026-09-02T08:00:00");
        // Only star-a is starred; Traffic stays unstarred, so the smart collection must list one
        // sound.
        SmartCollectionHandler.getInstance().updateStarredRecordings("star-a", true);
        idle(300);

        View starred = rowWithText(main, main.getString(R.string.tab_collections_collection_starred_title), R.id.item_layout);
        assertEquals(main.getString(R.string.generic_one_sound), ((TextView) starred.findViewById(R.id.description)).getText().toString());
        click(starred);
        View list = detailFragment(main, SmartCollection_Fragment.class).getView();
        assertEquals(main.getString(R.string.tab_collections_collection_starred_title), ((TextView) list.findViewById(R.id.title)).getText().toString());
        View row = rowWithText(list, "Owl at night", R.id.item_layout);
        // The listed row shows its star, and the unstarred recording is not shown anywhere in the
        // list.
        assertEquals(View.VISIBLE, row.findViewById(R.id.star).getVisibility());
        assertNull(findText(list, "Traffic"));
    }

    @Test
    public void signedOutACollectionOpensInThePreview() {
        // A shared collection as opening its link leaves it for a signed-out user.
        Album_Model album = new Album_Model();
        // The album is built in memory and put straight into DataHandler's map, with no sign-in
        // and no stored document, the way opening a link leaves it for a signed-out user.
        album.uuid = "album-preview";
        album.ownerId = "owner-4";
        album.title = "Choir rehearsal";
        album.isSharedCollection = true;
        Brisanex_User_Model owner = new Brisanex_User_Model();
        owner.uuid = "owner-4";
        owner.name = "Cora Owner";
        album.joinedUsers.put(owner.uuid, owner);
        String[] titles = {"Altos", "Basses", "Sopranos", "Tenors"};
        for (int i = 0; i < titles.length; i++) {
            // Each recording has an https address and an empty local path, as sounds from another
            // user would.
            Recording_Model r = new Recording_Model("choir-" + i, titles[i], null, "Hall", "", 30000, "", "https://example.org/" + i,
                    "", "2026-08-0" + (i + 1) + "T19:00:00", false, "", "", true, true, 0, new ArrayList<KeyMoment_Model>());
            r.ownerId = owner.uuid;
            r.ownerName = owner.name;
            album.albumRecordings.put(r.uuid, r);
        }
        Comment_Model comment = new Comment_Model();
        comment.uuid = "comment-1";
        comment.text = "Lovely harmonies";
        comment.userName = owner.name;
        comment.timestamp = new Timestamp(new Date());
        album.latestComments.put(comment.uuid, comment);
        album.commentCount = 1;
        DataHandler.getInstance().getAlbumModels().put(album.uuid, album);

        PreferenceHandler.getInstance().setIsOnboardingDisplayed(RuntimeEnvironment.getApplication(), true);
        // The collection id extra makes MainActivity open this album. While signed out, it opens
        // in CollectionPreview_Fragment rather than Collection_Fragment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Constants.DEEPLINK_SELECTED_TAB, Constants.DEEPLINK_COLLECTIONS_TAB)
                .putExtra(Constants.DEEPLINK_COLLECTION_ID, album.uuid);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mControllers.add(controller);
        idle(300);

        View preview = detailFragment(controller.get(), CollectionPreview_Fragment.class).getView();
        assertEquals("Choir rehearsal", ((TextView) preview.findViewById(R.id.title)).getText().toString());
        assertNotNull(findText(preview, "Shared by Cora Owner"));
        // The preview starts collapsed, so a recording title is only found after "View all (4)
        // sounds" is clicked.
        assertNull(findText(preview, "Altos"));
        click(rowWithText(preview, "View all (4) sounds", R.id.item_layout));
        assertNotNull(findText(preview, "Altos"));
        // Back in the app later, the expanded list still shows the last comment.
        controller.pause().resume();
        // Pausing and resuming stands for leaving the app and coming back. The list stays
        // expanded, and the latest comment is still shown.
        idle(300);
        assertNotNull(findText(preview, "Altos"));
        assertNotNull(findText(preview, "Lovely harmonies"));
    }

    // ---------------------------------------------------------------- helpers

    /** Signs the current user out as the account screen does and opens the app for another user. */
    private MainActivity switchUser(MainActivity main, String uid, String name, String email) {
        // MainActivity's own sign-out is used, then the test waits until DataHandler has no user.
        main.signOut();
        idleUntil("sign-out", () -> !DataHandler.getInstance().isUserSignedIn());
        // Every activity from the last user is destroyed, and the list is cleared so @After does
        // not tear them down a second time.
        closeActivities();
        mControllers.clear();
        signIn(uid, name, email);
        return startMain(Constants.DEEPLINK_COLLECTIONS_TAB);
    }

    private MainActivity startMain(int tab) {
        // The onboarding flag is set first, so MainActivity does not hand over to onboarding. The
        // tab extra picks the tab it opens on.
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(RuntimeEnvironment.getApplication(), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Constants.DEEPLINK_SELECTED_TAB, tab);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mControllers.add(controller);
        idle(200);
        return controller.get();
    }

    /** Adds a recording as the recorder does when it finishes, once the library is loaded from Room. */
    private void addRecording(Activity activity, String uuid, String title, String date) throws Exception {
        // The recording is only added once the local library has been loaded, which the check and
        // the load below make sure of.
        if (!DataHandler.getInstance().isLocalDBLoadFinished()) {
            // What the playback service's first browse does.
            offMain(() -> {
                // The load runs off the main thread through offMain, because Room refuses queries
                // on the main thread; it runs once, only while isLocalDBLoadFinished is false.
                DataHandler.getInstance().loadDataFromLocalDb();
                return null;
            });
        }
        // The file path lies under the activity's files directory and is named after the uuid.
        DataHandler.getInstance().addNewRecording(new Recording(uuid, title, null, "Park", "", 61000,
                activity.getFilesDir() + "/" + uuid + ".m4a", "", "", date, false, "", "", false, false, 0,
                new ArrayList<KeyMoment_Model>()));
        idle(100);
    }

    private static void click(View view) {
        // performClick returns true only when a click listener handled the click, so a click on a
        // view without a listener fails here. The 300 ms wait then lets the reaction run.
        assertNotNull(view);
        assertTrue("not clickable: " + view, view.performClick());
        idle(300);
    }

    /** Opens the popup menu a view shows on click and picks an item in it. */
    private static void menu(View anchor, int itemId) {
        click(anchor);
        // The latest popup menu is the one the anchor just showed. Its listener is called with the
        // chosen item, just as a tap would call it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no popup menu", popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(300);
    }

    private static <T extends Fragment> T detailFragment(MainActivity main, Class<T> type) {
        // The first support fragment of the given type is returned wherever it sits. If there is
        // none, the test fails with the class name.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static void assertNoCollectionShown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Every support fragment is checked, so any Collection_Fragment still attached fails
            // the test.
            assertFalse(f instanceof Collection_Fragment);
        }
    }

    private static DialogFragment supportDialog(MainActivity main) {
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull("no dialog shown", d);
        return d;
    }

    private static android.app.DialogFragment platformDialog(Activity activity) {
        // Pending transactions are run first, so a dialog shown just before becomes findable by
        // its tag.
        activity.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment d = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull("no dialog shown", d);
        return d;
    }

    private static View rowWithText(Activity activity, String text, int rowId) {
        return rowWithText(activity.getWindow().getDecorView(), text, rowId);
    }

    /** The view with id rowId that holds a TextView showing text. */
    private static View rowWithText(View root, String text, int rowId) {
        // The search climbs from the matching text through its parents until one has rowId. It
        // fails if the text is shown nowhere or sits in no such row.
        View v = findText(root, text);
        assertNotNull("no view shows \"" + text + "\"", v);
        while (v != null && v.getId() != rowId) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertNotNull("\"" + text + "\" is not in a row " + rowId, v);
        return v;
    }

    private static TextView findText(View root, String text) {
        // isShown needs the view and all its ancestors to be visible, so text in collapsed or
        // hidden parts is not found. The search is depth first, and the first visible match wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
