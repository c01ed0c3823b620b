/*
 * Hosts a floating search bar above a list of recordings whose titles contain the query, grouped
 * under date headers, and sends taps on results back to the hosting MainActivity. A search action
 * calls showSearchResults, which stores the query, builds the rows with generateListItems and
 * creates a new adapter wired to activity and handler calls. updateResults later rebuilds the rows
 * for the stored query into that same adapter. setActivity must be called before any search or
 * home tap, because every callback goes through mActivity. Theme colors are applied at init from
 * DataHandler and can be switched later through the public methods.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestionImpl;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.EditRecordingActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.adapters.SearchResultsAdapter;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.datalayer.SyncHandler;
import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.brisanex.audiorecorder.models.RecordingListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;

import java.util.ArrayList;

public class Component_SearchResults extends RelativeLayout {
    /**
     * Set through setActivity after construction; the home button, keyboard hiding and all result
     * actions use it.
     */
    private MainActivity mActivity;
    private TextView mNoResults;
    private RecyclerView mRecyclerView;
    private SearchResultsAdapter mAdapter;
    /**
     * Last query passed to showSearchResults, reused by updateResults.
     */
    private String mSearchQuery;

    private FloatingSearchView mFloatingSearchView;

    public Component_SearchResults(Context context) {
        super(context);
        init(null);
    }

    public Component_SearchResults(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Component_SearchResults(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void setActivity(MainActivity activity){
        mActivity = activity;
    }

    /**
     * Every constructor passes its attrs here, but they are not read. The layout must be inflated
     * into this view before any findViewById call can find its children.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.component_search_results, this);
        mNoResults = findViewById(R.id.no_results);
        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mFloatingSearchView = (FloatingSearchView) findViewById(R.id.floating_search_view);
        mFloatingSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener(){
            @Override
            public void onHomeClicked() {
                mActivity.onBackPressed();
            }
        });
        mFloatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                // Hides the soft keyboard from whichever view holds focus, and skips this when
                // nothing is focused. The suggestion body is only logged; no search is run.
                View view = mActivity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                SearchSuggestionImpl impl = (SearchSuggestionImpl) searchSuggestion;
                String query = impl.getBody();
                Log.d("DEBUG", "SEARCH SUGGESTION CLICKED " + query);
            }

            @Override
            public void onSearchAction(String query) {
                Log.d("SEARCH", "Search button clicked " + query);
                showSearchResults(query);
            }
        });

        if (DataHandler.IS_DARK_MODE){
            switchToDarkMode();
        }
    }

    /**
     * Text and icon colors become white for every variant, and then the root and search bar
     * backgrounds are chosen by DARK_MODE_VARIANT. An unrecognised variant keeps the white text on
     * the existing backgrounds.
     */
    public void switchToDarkMode(){
        RelativeLayout layout = findViewById(R.id.layout);
        FloatingSearchView searchView = findViewById(R.id.floating_search_view);
        searchView.setHintTextColor(Color.parseColor("#ffffff"));
        searchView.setClearBtnColor(Color.parseColor("#ffffff"));
        searchView.setQueryTextColor(Color.parseColor("#ffffff"));
        searchView.setLeftActionIconColor(Color.parseColor("#ffffff"));
        if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
            layout.setBackgroundColor(Color.parseColor("#16191e"));
            searchView.setBackgroundColor(Color.parseColor("#1d1f25"));
        } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
            layout.setBackgroundColor(Color.parseColor("#0a0018"));
            searchView.setBackgroundColor(Color.parseColor("#1e162d"));
        } else if (DataHandler.DARK_MODE_VARIANT.equals("black")){
            layout.setBackgroundColor(Color.parseColor("#16191e"));
            searchView.setBackgroundColor(Color.parseColor("#1d1f25"));
        }
    }

    /**
     * Resets both backgrounds to white and the search bar text and icons to grey, which undoes
     * every color that switchToDarkMode sets.
     */
    public void switchToLightMode(){
        RelativeLayout layout = findViewById(R.id.layout);
        layout.setBackgroundColor(Color.parseColor("#ffffff"));
        FloatingSearchView searchView = findViewById(R.id.floating_search_view);
        searchView.setBackgroundColor(Color.parseColor("#ffffff"));
        searchView.setHintTextColor(Color.parseColor("#808080"));
        searchView.setClearBtnColor(Color.parseColor("#808080"));
        searchView.setQueryTextColor(Color.parseColor("#808080"));
        searchView.setLeftActionIconColor(Color.parseColor("#808080"));
    }

    /**
     * Top padding stays 72dp in both cases. Bottom padding is 80dp without the bottom playback
     * bar, or that bar's height taken from resources; getDimension returns pixels, and the cast
     * truncates them to an int.
     */
    public void changeBottomPadding(boolean hasBottomPlayback){
        if (!hasBottomPlayback){
            mRecyclerView.setPadding(
                    0,
                    DataHandler.getInstance().dpToPx(72),
                    0,
                    DataHandler.getInstance().dpToPx(80));
        } else {
            mRecyclerView.setPadding(
                    0,
                    DataHandler.getInstance().dpToPx(72),
                    0,
                    (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
        }
    }

    /**
     * Does nothing until a search has produced an adapter. With zero matches the list is set to
     * INVISIBLE and the no-results text is shown, but the adapter still receives the empty list.
     */
    public void updateResults(){
        if (TextUtils.isEmpty(mSearchQuery)) return;
        if (mAdapter == null) return;
        ArrayList<RecordingListItem_Model> items = generateListItems(mSearchQuery);
        mNoResults.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(items.size() == 0 ? View.INVISIBLE : View.VISIBLE);
        mAdapter.updateItems(items);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Logs the query, then builds the rows before it changes any view. With no matches it shows
     * the no-results text and returns without creating an adapter, so any earlier adapter stays
     * attached to the hidden list. Otherwise each search installs a fresh adapter in place of the
     * old one.
     */
    public void showSearchResults(String query) {
        AnalyticsHandler.getInstance().logQuerySearched(query, "recordings");
        mSearchQuery = query;
        ArrayList<RecordingListItem_Model> items = generateListItems(query);
        // Because this method is public, callers other than the search action also get the bar
        // showing the query.
        mFloatingSearchView.setSearchText(query);
        if (items.size() == 0){
            mNoResults.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
            return;
        } else {
            mNoResults.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        mAdapter = new SearchResultsAdapter(mActivity, items, new SearchResultsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String recordingId) {
                // Results carry raw recording ids, which are converted to media ids before they
                // reach the activity's playback and edit handlers.
                String searchMedia = MediaIDHelper.generateMediaIDFromRecordingId(recordingId);
                mActivity.onMediaItemSelected(searchMedia, null, false);
            }

            @Override
            public void onItemEdit(String itemId) {
                String mediaId = MediaIDHelper.generateMediaIDFromRecordingId(itemId);
                mActivity.onRecordingEdit(mediaId, true);
            }

            @Override
            public void onItemShareClick(String itemId) {
                // Looks up the recording model by id in DataHandler's recording map and passes it
                // to ShareHandler.
                Recording_Model item = DataHandler.getInstance().getRecordingModels().get(itemId);
                ShareHandler.getInstance().startRecordingShare(mActivity, item);
            }

            @Override
            public void onItemCropClick(String recordingId) {
                // First stop to make sure nothing is playing
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(mActivity);
                controller.getTransportControls().stop();

                // The recording id goes to the editor under the extra key recordingId.
                Intent intent = new Intent(getContext(), EditRecordingActivity.class);
                intent.putExtra("recordingId", recordingId);
                getContext().startActivity(intent);
            }

            @Override
            public void onItemCloudSync(String recordingId) {
                SyncHandler.getInstance().addRecordingIdToSyncQueue(getContext(), recordingId, 0, 0);
            }

            @Override
            public void onCreateOrAddToCollection(String recordingId) {
                mActivity.onAddRecordingToCollection(recordingId);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Matches titles by case-insensitive substring, in getSortedRecordingModels order. A header
     * row is added whenever a match's simplifiedDateString differs from the previous match's. For
     * example, matches A and B on one date and then C on another give header, A, B, header, C.
     * Each date gets a single header only if that sort keeps equal dates next to each other.
     */
    private ArrayList<RecordingListItem_Model> generateListItems(String query){
        ArrayList<RecordingListItem_Model> temp = new ArrayList<>();

        String lowerCase = query.toLowerCase();
        String sectionDate = "";
        // Check for titles containing query; a section header (type 0) precedes each new date, then list items (type 1)
        for (Recording_Model item : DataHandler.getInstance().getSortedRecordingModels()){

            if (item.title.toLowerCase().contains(lowerCase)){
                if (!item.simplifiedDateString.equals(sectionDate)) {
                    sectionDate = item.simplifiedDateString;
                    temp.add(new RecordingListItem_Model(0, null, sectionDate, ""));
                }
                temp.add(new RecordingListItem_Model(1, item, null));
            }
        }

        return temp;
    }

}
