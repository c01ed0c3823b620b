/*
 * Drives MainActivity, DeeplinkActivity and OnboardingActivity under Robolectric and checks what
 * the user sees: the first start's hand-over to onboarding, the tab picked by an intent extra or
 * by a link, the recordings list with its order, empty state and search, and the custom use case
 * saved on the onboarding page. Recordings go in through DataHandler, and addRecordings polls Room
 * off the main thread until it holds them. The tests then run the main looper with idle or
 * idleUntil until the screen shows the result. rowTitles forces a layout so a RecyclerView's bound
 * rows can be read, and visibleTab finds the single tab fragment on show.
 */
package com.brisanex.audiorecorder.activities;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.idleUntil;
import static com.brisanex.audiorecorder.TestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brisanex.audiorecorder.Constants;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.fragments.Main_Collections_Fragment;
import com.brisanex.audiorecorder.fragments.Main_OwnRecordings_Fragment;
import com.brisanex.audiorecorder.models.room.AppDatabase;
import com.brisanex.audiorecorder.models.room.Recording;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen: first start through onboarding, the tabs, links that open them, and search. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartOpensOnboardingThenListsRecordingsNewestFirst() throws Exception {
        // The launch intent comes from the package manager, so the activity the manifest names as
        // launcher is what gets built, with the same intent a home screen would send.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Android runs no further lifecycle step of an activity finished in onCreate.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        // Nothing in this test has set the onboarding preference yet, so MainActivity is expected
        // to finish at once and start OnboardingActivity. That is why only create() runs here and
        // not setup().
        assertTrue(first.isFinishing());
        assertEquals(OnboardingActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // With onboarding marked as done, the second launch stays on MainActivity, so setup() can
        // run its whole lifecycle.
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
        // The recordings are added before the activity is built, and addRecordings returns once
        // Room holds both of them.
        addRecordings();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // No tab extra is given, so this checks the tab MainActivity selects by default, compared
        // by its text rather than its position.
        assertEquals(app.getString(R.string.main_tab_recordings), selectedTabText(activity));
        View tab = visibleTab(activity, Main_OwnRecordings_Fragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.recycler_view);
        // The list is filled after a background load, so reading it straight away could find no
        // rows, or only one.
        idleUntil("the recordings list", () -> rowTitles(list).size() == 2);
        // "Newer talk" carries the later date but was added second, so it coming first shows the
        // list sorts by date, not by the order rows were inserted.
        assertEquals(Arrays.asList("Newer talk", "Older walk"), rowTitles(list));

        // Deleting the last recording empties the list and shows the empty state.
        DataHandler.getInstance().deleteRecording("r-new");
        // Both recordings have to go before the list is empty. After only the first delete, one
        // row would remain and no empty state would show.
        DataHandler.getInstance().deleteRecording("r-old");
        idleUntil("the list emptied", () -> rowTitles(list).isEmpty());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_state_text).getVisibility());
    }

    @Test
    public void selectedTabAndLinksPickTheTab() {
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);

        // The selected tab is checked by its text and by which fragment is shown in tab_container,
        // so the raw extra value is tested against what the user sees.
        MainActivity collections = launch(new Intent(app, MainActivity.class).putExtra(Constants.DEEPLINK_SELECTED_TAB, 3));
        assertEquals(app.getString(R.string.main_tab_collections), selectedTabText(collections));
        visibleTab(collections, Main_Collections_Fragment.class);

        // This value selects no tab but starts an upgrade screen. Either of the two subscription
        // activities is accepted, because which one opens depends on state this test does not set.
        MainActivity upgrade = launch(new Intent(app, MainActivity.class).putExtra(Constants.DEEPLINK_SELECTED_TAB, 5));
        String started = shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName();
        assertTrue(started, started.equals(SubscriptionActivity.class.getName()) || started.equals(SubscriptionOfferActivity.class.getName()));

        // Only the collections path chooses a tab. An unknown path, an unknown sub-path under the
        // same prefix, and the bare site all fall back to the recordings tab, as the next three
        // checks show.
        assertEquals(app.getString(R.string.main_tab_collections), selectedTabText(openLink("https://brisanex.example/user/collections")));
        assertEquals(app.getString(R.string.main_tab_recordings), selectedTabText(openLink("https://brisanex.example/somewhere/else")));
        assertEquals(app.getString(R.string.main_tab_recordings), selectedTabText(openLink("https://brisanex.example/user/unknown")));
        assertEquals(app.getString(R.string.main_tab_recordings), selectedTabText(openLink("https://brisanex.example/")));
    }

    @Test
    public void searchShowsTheMatchingRecording() throws Exception {
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
        addRecordings();
        MainActivity activity = launch(new Intent(app, MainActivity.class));
        View tab = visibleTab(activity, Main_OwnRecordings_Fragment.class).getView();
        // Search is only tried once both rows are bound, so the results can be compared with a
        // full list.
        idleUntil("the recordings list", () -> rowTitles(tab.findViewById(R.id.recycler_view)).size() == 2);

        // The search button reveals the floating search view. Its text field is reached with
        // firstEditText, because the test knows only the container's id.
        tab.findViewById(R.id.search_button).performClick();
        EditText query = firstEditText(tab.findViewById(R.id.floating_search_view));
        // The upper-case query still matches "Older walk", so the search ignores case.
        query.setText("WALK");
        // The search is started as the keyboard's search key would start it, through the editor
        // action and not through a button.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A fixed wait of 200 ms of looper time, not a condition, lets the results panel appear
        // and bind.
        idle(200);

        View results = activity.findViewById(R.id.search_results);
        assertEquals(View.VISIBLE, results.getVisibility());
        // Only the matching recording is listed; "Newer talk" is left out.
        assertEquals(Arrays.asList("Older walk"), rowTitles(results.findViewById(R.id.recycler_view)));
    }

    @Test
    public void customUseCaseIsSavedByNext() {
        // setup() takes onboarding to its resumed first page.
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Three presses of next move the pager from page 0 to page 3. The 500 ms wait after each
        // press lets the page change settle before the next click.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.next_btn).performClick();
            idle(500);
        }
        assertEquals(3, pager.getCurrentItem());

        // The persona buttons are checked by their text, not by their position, so whichever
        // button carries the "other" label is the one clicked.
        for (int id : new int[]{R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7}) {
            Button button = pager.findViewById(id);
            if (button.getText().toString().equals(app.getString(R.string.onboarding_persona_other))) {
                button.performClick();
            }
        }
        idle(100);
        // Choosing "other" shows a support DialogFragment tagged "dialog", which holds the
        // use_case_input field and its OK button.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.use_case_input)).setText("  Bird songs ");
        dialog.getView().findViewById(R.id.button_ok).performClick();
        idle(100);

        // The next button on the persona page moves the pager to page 4, and the assertions after
        // it show that this step also stores the custom use case.
        pager.findViewById(R.id.button_next).performClick();
        idle(500);
        assertEquals(4, pager.getCurrentItem());
        // The stored text has had its outer spaces removed: "  Bird songs " is typed, and "Bird
        // songs" is read back from the app's preference file under the key customUseCase.
        assertEquals("Bird songs", app.getSharedPreferences("com.brisanex.audiorecorder.preferences", Context.MODE_PRIVATE)
                .getString("customUseCase", null));
    }

    /**
     * setup() runs create, start, resume and visible, and the 200 ms wait lets work posted during
     * start-up run before the caller looks at the screen.
     */
    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(200);
        return activity;
    }

    /** Opens a link as the browser would and follows DeeplinkActivity on to MainActivity. */
    private MainActivity openLink(String link) {
        // The link comes in as an ACTION_VIEW intent with the URL as its data, the way a browser
        // delivers it.
        DeeplinkActivity deeplink = Robolectric.buildActivity(DeeplinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The hand-over may be posted rather than done in onCreate, so the test waits until
        // DeeplinkActivity has started something.
        idleUntil("the hand-over to MainActivity", () -> shadowOf(deeplink).peekNextStartedActivity() != null);
        // The started intent is passed on unchanged, so MainActivity receives whatever extras
        // DeeplinkActivity put on it for the tab.
        return launch(shadowOf(deeplink).getNextStartedActivity());
    }

    /** Two recordings two months apart, as the recorder adds them; they are in Room when this returns. */
    private void addRecordings() throws Exception {
        // addNewRecording is only expected to finish its write later, which is why the loop below
        // checks Room.
        DataHandler.getInstance().addNewRecording(recording("r-old", "Older walk", "2024-03-01T10:00:00"));
        DataHandler.getInstance().addNewRecording(recording("r-new", "Newer talk", "2024-05-02T10:00:00"));
        // The count is checked up to 100 times with 20 ms between tries, about two seconds in all,
        // and offMain runs each query off the main thread. If the count never reaches two, the
        // loop just ends, and a later idleUntil fails instead.
        for (int i = 0; i < 100 && offMain(() -> AppDatabase.getInstance(app).recordingDao().getAll().size()) < 2; i++) {
            Thread.sleep(20);
        }
    }

    private static Recording recording(String uuid, String title, String date) {
        // The duration of 61000 and the /tmp path named after the uuid are fixed; only the uuid,
        // title and date string change between the rows.
        return new Recording(uuid, title, null, "Home", "", 61000, "/tmp/" + uuid + ".m4a", "", "", date,
                false, "", "", false, false, 0, new ArrayList<>());
    }

    private static String selectedTabText(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The tab is read at the selected position, so the helper returns that tab's label and not
        // its index.
        return tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString();
    }

    /** The one tab fragment shown in tab_container, which must be of the given class. */
    private static Fragment visibleTab(MainActivity activity, Class<? extends Fragment> type) {
        // Only fragments placed in tab_container and not hidden are counted. A second one fails
        // the null check, and with none shown the class check fails.
        Fragment shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.tab_container && !fragment.isHidden()) {
                assertEquals(null, shown);
                shown = fragment;
            }
        }
        assertEquals(type, shown.getClass());
        return shown;
    }

    /** Titles of the recording rows (view type 1) the list shows, in order. */
    private static List<String> rowTitles(RecyclerView list) {
        // The list is measured and laid out at 1080 by 4000 px, so a RecyclerView that has no real
        // screen still binds its rows. The height leaves room for every row these tests add.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Only rows of view type 1 hold a recording title. Rows of any other view type are
            // skipped, so they never appear in the list returned.
            if (holder.getItemViewType() == 1) {
                titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    private static EditText firstEditText(View view) {
        // The search is depth first and returns the first EditText in child order, or null if the
        // tree has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
