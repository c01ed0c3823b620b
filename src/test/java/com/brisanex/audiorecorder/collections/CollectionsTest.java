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
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.fragments.Collection_Fragment;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.room.Recording;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirestoreServer;
import com.google.firebase.functions.FirebaseFunctions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Collections, their comments and members, smart collections and the activity feed, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class CollectionsTest {

    @org.junit.Before
    public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @After
    public void closeActivities() {
        for (ActivityController<?> c : mControllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
    }

    @Test
    public void createRenameAddTwoSoundsAndRemoveOne() throws Exception {
        signIn("owner-1", "Olive Owner", "olive@example.org");
        MainActivity main = startMain(Constants.DEEPLINK_COLLECTIONS_TAB);
        addRecording(main, "rec-a", "Birdsong", "2026-11-02T08:00:00");
        addRecording(main, "rec-b", "Rain on the roof", "2026-11-03T09:30:00");

        click(rowWithText(main, main.getString(R.string.tab_collections_collection_my_description), R.id.layout));
        Collection_Fragment collection = detailFragment(main, Collection_Fragment.class);
        String albumId = collection.getArguments().getString("collectionId");

        // The new collection opens in edit mode: type a title and finish.
        EditText editTitle = collection.getView().findViewById(R.id.edit_title);
        assertEquals(View.VISIBLE, editTitle.getVisibility());
        editTitle.setText("Field trip");
        click(collection.getView().findViewById(R.id.finish_edit_button));
        idle(200);
        assertEquals("Field trip", ((TextView) collection.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("Field trip", FirestoreServer.read("albums/" + albumId).get("title"));

        // Menu → Add sounds: pick both recordings.
        menu(collection.getView().findViewById(R.id.more_button), R.id.add_sounds);
        DialogFragment addSounds = supportDialog(main);
        click(rowWithText(addSounds.getView(), "Birdsong", R.id.item_layout));
        click(rowWithText(addSounds.getView(), "Rain on the roof", R.id.item_layout));
        click(addSounds.getView().findViewById(R.id.button_ok));
        idle(300);

        Map<String, Object> recordings = (Map<String, Object>) FirestoreServer.read("albums/" + albumId).get("recordings");
        assertEquals(2, recordings.size());
        assertEquals(2, DataHandler.getInstance().getAlbumModels().get(albumId).albumRecordings.size());
        assertNotNull(findText(collection.getView(), "Birdsong"));
        assertNotNull(findText(collection.getView(), "Rain on the roof"));

        // Remove one through its row menu and the confirmation dialog.
        menu(rowWithText(collection.getView(), "Birdsong", R.id.item_layout).findViewById(R.id.more_options), R.id.remove_from_collection);
        android.app.DialogFragment remove = platformDialog(main);
        click(remove.getView().findViewById(R.id.button_ok));
        idle(300);

        recordings = (Map<String, Object>) FirestoreServer.read("albums/" + albumId).get("recordings");
        assertEquals(1, recordings.size());
        assertTrue(recordings.containsKey("rec-b"));
        Album_Model album = DataHandler.getInstance().getAlbumModels().get(albumId);
        assertEquals(1, album.albumRecordings.size());

        // Back on the collections tab the row shows the collection with its one sound.
        main.onBackPressed();
        idle(300);
        View row = rowWithText(main, "Field trip", R.id.item_layout);
        assertEquals(main.getString(R.string.generic_one_sound), ((TextView) row.findViewById(R.id.description)).getText().toString());
    }


    @Test
    public void shareJoinCommentMembersLeaveAndDelete() throws Exception {
        // The owner makes a collection of four sounds and shares it with the group.
        signIn("owner-2", "Olive Owner", "olive@example.org");
        MainActivity main = startMain(Constants.DEEPLINK_COLLECTIONS_TAB);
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

        menu(collection.getView().findViewById(R.id.more_button), R.id.privacy_settings);
        android.app.DialogFragment privacy = platformDialog(main);
        click(privacy.getView().findViewById(R.id.group_layout));
        idleUntil("the shared album", () -> !FirestoreServer.whereEqualTo("shared_albums", "album.uuid", albumId).isEmpty());
        assertEquals(View.VISIBLE, privacy.getView().findViewById(R.id.button_ok).getVisibility());
        click(privacy.getView().findViewById(R.id.button_ok));
        Album_Model shared = DataHandler.getInstance().getAlbumModels().get(albumId);
        assertTrue(shared.isSharedCollection);
        assertTrue(shared.shareLink, shared.shareLink.endsWith("/shared_album/" + albumId + "/" + shared.token));
        String sharedAlbumId = albumId + ":" + shared.token;
        main = switchUser(main, "member-2", "Mia Member", "mia@example.org");

        // The second user joins through the link (as DeeplinkActivity does) and the shared album reaches them.
        Map<String, Object> join = new HashMap<>();
        join.put("sharedAlbumId", sharedAlbumId);
        FirebaseFunctions.getInstance().getHttpsCallable("joinSharedAlbum").call(join);
        idleUntil("the joined album", () -> DataHandler.getInstance().getAlbumModels().get(albumId) != null);
        assertEquals("owner-2", DataHandler.getInstance().getAlbumModels().get(albumId).ownerId);
        assertTrue(((List<?>) FirestoreServer.read("shared_albums/" + sharedAlbumId).get("joined")).contains("member-2"));
        View row = rowWithText(main, "Band practice", R.id.item_layout);
        assertEquals("From Olive Owner", ((TextView) row.findViewById(R.id.description)).getText().toString());

        // With all sounds listed, a comment written on the comments page shows in the collection.
        click(row);
        collection = detailFragment(main, Collection_Fragment.class);
        click(rowWithText(collection.getView(), "View all (4) sounds", R.id.item_layout));
        assertNotNull(findText(collection.getView(), "Scales"));
        click(rowWithText(collection.getView(), main.getString(R.string.collections_add_comment), R.id.layout));
        ActivityController<CollectionCommentsActivity> commentsController =
                Robolectric.buildActivity(CollectionCommentsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        mControllers.add(commentsController);
        CollectionCommentsActivity comments = commentsController.get();
        ((EditText) comments.findViewById(R.id.add_comment)).setText("Great bridge!");
        click(comments.findViewById(R.id.send_button));
        idleUntil("the comment summary", () -> DataHandler.getInstance().getAlbumModels().get(albumId).commentCount == 1);
        assertNotNull(findText(comments.getWindow().getDecorView(), "Great bridge!"));
        click(comments.findViewById(R.id.back_iv));
        assertTrue(comments.isFinishing());
        commentsController.pause().stop();
        idle(300);
        assertNotNull(findText(collection.getView(), "Scales"));
        assertNotNull(findText(collection.getView(), "Great bridge!"));

        // The members dialog lists both users.
        menu(collection.getView().findViewById(R.id.more_button), R.id.view_members);
        android.app.DialogFragment members = platformDialog(main);
        assertNotNull(findText(members.getView(), "Olive Owner"));
        assertNotNull(findText(members.getView(), "Mia Member"));
        click(members.getView().findViewById(R.id.button_ok));

        // The activity tab's comments card shows it.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle(300);
        TextView cardComment = findText(main.getWindow().getDecorView(), "Great bridge!");
        assertNotNull(cardComment);
        assertNotNull(rowWithText(main, "Great bridge!", R.id.comments_layout));

        // The member leaves.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle(300);
        click(rowWithText(main, "Band practice", R.id.item_layout));
        collection = detailFragment(main, Collection_Fragment.class);
        menu(collection.getView().findViewById(R.id.more_button), R.id.leave_collection);
        click(platformDialog(main).getView().findViewById(R.id.button_ok));
        idleUntil("leaving", () -> DataHandler.getInstance().getAlbumModels().get(albumId) == null);
        assertFalse(((List<?>) FirestoreServer.read("shared_albums/" + sharedAlbumId).get("joined")).contains("member-2"));

        // The owner deletes it, and with it the shared album.
        main = switchUser(main, "owner-2", "Olive Owner", "olive@example.org");
        idleUntil("the owner's shared album", () -> DataHandler.getInstance().getAlbumModels().get(albumId) != null
                && DataHandler.getInstance().getAlbumModels().get(albumId).isSharedCollection);
        click(rowWithText(main, "Band practice", R.id.item_layout));
        collection = detailFragment(main, Collection_Fragment.class);
        menu(collection.getView().findViewById(R.id.more_button), R.id.delete_collection);
        click(platformDialog(main).getView().findViewById(R.id.button_ok));
        idleUntil("deleting", () -> FirestoreServer.read("albums/" + albumId) == null);
        assertNull(FirestoreServer.read("shared_albums/" + sharedAlbumId));
        assertNull(DataHandler.getInstance().getAlbumModels().get(albumId));
    }

    // ---------------------------------------------------------------- helpers

    /** Signs the current user out as the account screen does and opens the app for another user. */
    private MainActivity switchUser(MainActivity main, String uid, String name, String email) {
        main.signOut();
        idleUntil("sign-out", () -> !DataHandler.getInstance().isUserSignedIn());
        closeActivities();
        mControllers.clear();
        signIn(uid, name, email);
        return startMain(Constants.DEEPLINK_COLLECTIONS_TAB);
    }

    private MainActivity startMain(int tab) {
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
        if (!DataHandler.getInstance().isLocalDBLoadFinished()) {
            // What the playback service's first browse does.
            offMain(() -> {
                DataHandler.getInstance().loadDataFromLocalDb();
                return null;
            });
        }
        DataHandler.getInstance().addNewRecording(new Recording(uuid, title, null, "Park", "", 61000,
                activity.getFilesDir() + "/" + uuid + ".m4a", "", "", date, false, "", "", false, false, 0,
                new ArrayList<KeyMoment_Model>()));
        idle(100);
    }

    private static void click(View view) {
        assertNotNull(view);
        assertTrue("not clickable: " + view, view.performClick());
        idle(300);
    }

    /** Opens the popup menu a view shows on click and picks an item in it. */
    private static void menu(View anchor, int itemId) {
        click(anchor);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no popup menu", popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(300);
    }

    private static <T extends Fragment> T detailFragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static DialogFragment supportDialog(MainActivity main) {
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull("no dialog shown", d);
        return d;
    }

    private static android.app.DialogFragment platformDialog(Activity activity) {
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
        View v = findText(root, text);
        assertNotNull("no view shows \"" + text + "\"", v);
        while (v != null && v.getId() != rowId) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertNotNull("\"" + text + "\" is not in a row " + rowId, v);
        return v;
    }

    private static void dump(View v, String indent) {
        System.out.println("DUMP " + indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private static TextView findText(View root, String text) {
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
