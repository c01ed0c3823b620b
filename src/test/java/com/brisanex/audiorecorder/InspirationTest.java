/*
 * Checks the inspiration tab against a fake Firestore backend that holds one enabled and one
 * disabled public collection. Only the enabled collection should be listed. Clicking its card
 * starts the details activity, which is built from that started intent. Its first page is played
 * through Robolectric's shadow media player. A second MainActivity then shows an extra item, and a
 * thumbs-up click on it must be stored in preferences.
 */
package com.brisanex.audiorecorder;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.activities.PublicCollectionDetailsActivity;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirestoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The inspiration tab: public collections and their player. */
@RunWith(RobolectricTestRunner.class)
public class InspirationTest {

    /**
     * One URL is used for the backend record, the shadow player's media info and the final
     * data-source check, so all three must stay identical.
     */
    private static final String BIRDS = "https://media.example/public/birds.m4a";

    @Test
    public void tabListsTheEnabledPublicCollectionItsDetailsPlayItsFirstRecordingThenItAsksForFeedback() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
        // Written under public_collections_v1; the second collection has enabled set to false, so
        // only this one is expected on the tab.
        FirestoreServer.write("public_collections_v1/city", collection("city", "City sounds", true,
                recording("rain", "Rain on the roof", 2, "https://media.example/public/rain.m4a"),
                recording("birds", "Morning birds", 1, BIRDS)));
        FirestoreServer.write("public_collections_v1/draft", collection("draft", "Not ready", false,
                recording("hum", "Hum", 1, "https://media.example/public/hum.m4a")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cards = openInspirationTab(main);
        // A count of 1 shows that the disabled draft collection was filtered out.
        assertEquals(1, cards.getAdapter().getItemCount());
        View card = cards.getChildAt(0);
        assertEquals("City sounds", ((TextView) card.findViewById(R.id.title)).getText().toString());

        card.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PublicCollectionDetailsActivity.class.getName(), next.getComponent().getClassName());
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener must be set before the details activity is built, or players it
        // creates are not captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Robolectric's shadow player needs registered media info for a data source; this gives it
        // 60000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BIRDS), new ShadowMediaPlayer.MediaInfo(60000, 0));
        PublicCollectionDetailsActivity details = Robolectric.buildActivity(PublicCollectionDetailsActivity.class, next).setup().get();
        idle(300);

        // Morning birds has default_order 1 and Rain has 2, so the first page is expected to be
        // the lower order whatever the map order.
        View firstPage = ((RecyclerView) details.findViewById(R.id.recycler_view)).getChildAt(0);
        assertEquals("Morning birds", ((TextView) firstPage.findViewById(R.id.title)).getText().toString());
        firstPage.findViewById(R.id.play_pause).performClick();
        idle(300);
        // Exactly one player must exist after a single play click.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(BIRDS), shadowOf(players.get(0)).getDataSource());

        // Next time the tab asks, once, whether the user likes the collections.
        details.finish();
        cards = openInspirationTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        // 2 items means the collection card plus the feedback card that appears on this later
        // visit.
        assertEquals(2, cards.getAdapter().getItemCount());
        // Scrolling lays out the second item so that its thumbs_up view can be found and clicked.
        cards.scrollToPosition(1);
        idle(200);
        cards.findViewById(R.id.thumbs_up).performClick();
        assertTrue(PreferenceHandler.getInstance().isPublicCollectionFeedbackProvided(app));
    }

    /**
     * Selects every tab whose label equals the inspiration string, then returns the recycler of
     * the first visible fragment whose view holds an empty_state_text view; fails the test if no
     * such fragment is shown.
     */
    private static RecyclerView openInspirationTab(MainActivity main) {
        idle(200);
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.main_tab_inspiration).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        idle(300);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getView().findViewById(R.id.empty_state_text) != null) {
                return fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("The inspiration tab is not shown");
    }

    /** A public collection as the backend stores it. */
    @SafeVarargs
    private static Map<String, Object> collection(String uuid, String title, boolean enabled, Map<String, Object>... recordings) {
        // Recordings are keyed by uuid, so a later recording with the same uuid replaces an
        // earlier one.
        Map<String, Object> byId = new HashMap<>();
        for (Map<String, Object> r : recordings) {
            byId.put((String) r.get("uuid"), r);
        }
        Map<String, Object> c = new HashMap<>();
        c.put("uuid", uuid);
        c.put("title", title);
        c.put("description", "Sounds of " + title);
        c.put("enabled", enabled);
        c.put("default_order", 1);
        // An empty image location map, the same as in each recording.
        c.put("image_download_location", new HashMap<>());
        c.put("categories", Map.of("c1", Map.of("name", "Places")));
        c.put("tags", Map.of("t1", Map.of("name", "New", "color", "#3e64ff")));
        c.put("recordings", byId);
        return c;
    }

    /**
     * Builds one enabled recording whose description wraps the title in bold tags; its duration_ms
     * of 60000 matches the media info registered in the test.
     */
    private static Map<String, Object> recording(String uuid, String title, int order, String url) {
        Map<String, Object> r = new HashMap<>();
        r.put("uuid", uuid);
        r.put("title", title);
        r.put("description", "<b>" + title + "</b>");
        r.put("enabled", true);
        r.put("download_location", url);
        r.put("duration_ms", 60000);
        r.put("default_order", order);
        r.put("image_download_location", new HashMap<>());
        return r;
    }
}
