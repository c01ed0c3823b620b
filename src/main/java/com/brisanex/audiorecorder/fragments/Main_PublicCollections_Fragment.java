/*
 * Shows public collections as a horizontal, page-snapping row of cards taken from
 * PublicCollectionHandler's inspiration albums and ordered by their default_order field. Opening a
 * card pauses playback, logs the opening with the album's recording count and starts
 * PublicCollectionDetailsActivity for that album. The list, its padding, the empty-state views and
 * the dark-mode colours are all set once in onCreateView.
 */
package com.brisanex.audiorecorder.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.activities.PublicCollectionDetailsActivity;
import com.brisanex.audiorecorder.adapters.PublicCollectionCardListAdapter;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.PublicCollectionHandler;
import com.brisanex.audiorecorder.models.PublicCollection_Model;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Main_PublicCollections_Fragment extends BrisanexFragment {
    private RecyclerView mRecyclerView;
    private PublicCollectionCardListAdapter mAdapter;
    private CoordinatorLayout mLayout;
    private AppBarLayout mAppBarLayout;

    public static Main_PublicCollections_Fragment newInstance() {
        return new Main_PublicCollections_Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mLayout = (CoordinatorLayout) inflater.inflate(R.layout.fragment_main_inspiration, container, false);

        // An empty map reveals the empty-state image and text; nothing here hides them when albums
        // exist, so their default visibility comes from the layout.
        if (PublicCollectionHandler.getInstance().getInspirationAlbums().size() == 0) {
            ((ImageView)mLayout.findViewById(R.id.empty_state_image)).setVisibility(View.VISIBLE);
            ((TextView)mLayout.findViewById(R.id.empty_state_text)).setVisibility(View.VISIBLE);
        }
        mAppBarLayout = (AppBarLayout) mLayout.findViewById(R.id.appbar);
        mRecyclerView = (RecyclerView) mLayout.findViewById(R.id.recycler_view);
        // PagerSnapHelper makes scrolling settle on one card at a time, so the horizontal list
        // pages like a carousel.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        ArrayList<PublicCollection_Model> albums = new ArrayList<>(PublicCollectionHandler.getInstance().getInspirationAlbums().values());
        // Ascending by default_order, so orders 3, 1, 2 become 1, 2, 3; Collections.sort is
        // stable, so equal values keep the map's iteration order.
        Collections.sort(albums, new Comparator<PublicCollection_Model>() {
            @Override
            public int compare(PublicCollection_Model o1, PublicCollection_Model o2) {
                return Integer.compare(o1.default_order, o2.default_order);
            }
        });

        // The feedback hint shows only after the user has opened the details of a public
        // collection and has not yet given feedback.
        boolean showFeedbackHint =
                PreferenceHandler.getInstance().isPublicCollectionDetailOpened(getContext())
                && ! PreferenceHandler.getInstance().isPublicCollectionFeedbackProvided(getContext());

        mAdapter = new PublicCollectionCardListAdapter(getActivity(), albums, showFeedbackHint,
                new PublicCollectionCardListAdapter.OnItemClickListener() {
                    @Override
                    public void onOpenAlbum(String albumId) {
                        // The album is looked up again by id at tap time; if it is no longer in
                        // the map the tap does nothing, which also keeps the size lookup below
                        // from reading a missing entry.
                        if (PublicCollectionHandler.getInstance().getInspirationAlbums().get(albumId) == null) {
                            return;
                        }
                        ((MainActivity) getActivity()).pausePlayback();
                        // The count logged is the number of recordings in the album; the other
                        // arguments are fixed values for a tap by the user.
                        AnalyticsHandler.getInstance().logPubCollDetailPageOpened(
                                albumId, "", "user",
                                PublicCollectionHandler.getInstance().getInspirationAlbums().get(albumId).publicCollectionRecordings.size(), 0);
                        Intent intent = new Intent(getContext(), PublicCollectionDetailsActivity.class);
                        // The details activity receives only the album id, under the "albumId"
                        // key.
                        intent.putExtra("albumId", albumId);
                        getContext().startActivity(intent);
                    }
                });
        mRecyclerView.setAdapter(mAdapter);

        // Padding for the playback control is applied only at view creation; this class has no
        // handler that changes it afterwards.
        if (((MainActivity) getActivity()).isPlaybackControlVisible()) {
            mRecyclerView.setPadding(DataHandler.getInstance().dpToPx(8), DataHandler.getInstance().dpToPx(16),
                    DataHandler.getInstance().dpToPx(8), (int) getContext().getResources()
                    .getDimension(R.dimen.bottom_playback_component_height_small));
        }

        if (DataHandler.IS_DARK_MODE) {
            switchToDarkMode();
        }

        return mLayout;
    }

    /**
     * Follows the same three-variant rule as the collections list: an unknown variant leaves the
     * backgrounds alone but still turns the title white.
     */
    private void switchToDarkMode() {
        if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
            mLayout.setBackgroundColor(Color.parseColor("#16191e"));
            mAppBarLayout.setBackgroundColor(Color.parseColor("#16191e"));
        } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
            mLayout.setBackgroundColor(Color.parseColor("#0a0018"));
            mAppBarLayout.setBackgroundColor(Color.parseColor("#0a0018"));

        } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
            mLayout.setBackgroundColor(Color.parseColor("#000000"));
            mAppBarLayout.setBackgroundColor(Color.parseColor("#000000"));
        }

        TextView title = (TextView) mLayout.findViewById(R.id.title);
        title.setTextColor(Color.parseColor("#ffffff"));
    }
}
