/*
 * Shows the recordings of one smart collection as a list grouped under date header rows. The
 * collection is looked up by the uuid in the fragment arguments through SmartCollectionHandler,
 * and item taps go to the host activity through MediaFragmentListener, which the attaching context
 * must implement. Between onStart and onStop the fragment is registered on the EventBus. While
 * registered it rebuilds or redraws the list on collection, star and playback events, and it
 * adjusts bottom padding when the playback bar shows or hides. Once the media browser is
 * connected, onConnected registers a controller callback that redraws the list, and onStop removes
 * it again.
 */
package com.brisanex.audiorecorder.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.adapters.SmartCollectionRecordingsListAdapter;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.SmartCollectionHandler;
import com.brisanex.audiorecorder.events.Event_BottomPlaybackControlVisibilityChanged;
import com.brisanex.audiorecorder.events.Event_CollectionsUpdated;
import com.brisanex.audiorecorder.events.Event_MediaControllerConnected;
import com.brisanex.audiorecorder.events.Event_RecordingStarredUpdate;
import com.brisanex.audiorecorder.models.CollectionDetailListItem_Model;
import com.brisanex.audiorecorder.models.SmartCollection_Model;
import com.brisanex.audiorecorder.playback.MediaFragmentListener;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SmartCollection_Fragment extends Fragment
{
    /**
     * Set in onAttach from the host context and used for item selection and for reaching the media
     * browser.
     */
    private MediaFragmentListener mMediaFragmentListener;

    /**
     * Key used by getMediaId and setMediaId, separate from the "collectionId" key that newInstance
     * writes.
     */
    private static final String ARG_MEDIA_ID = "media_id";

    private SmartCollectionRecordingsListAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private SmartCollection_Model mCollectionModel;
    private TextView mTitle;
    private ImageButton mMore;

    /**
     * Filled by onConnected, from the arguments or else the browser root, and read in onStop to
     * unsubscribe.
     */
    private String mMediaId;

    public SmartCollection_Fragment()
    {}

    /**
     * The uuid is stored under "collectionId" and read back in onCreateView to find the collection
     * model.
     */
    public static SmartCollection_Fragment newInstance(String collectionUuid)
    {
        SmartCollection_Fragment fragment = new SmartCollection_Fragment();
        Bundle bundle = new Bundle();
        bundle.putString("collectionId", collectionUuid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        // Throws ClassCastException if the host does not implement MediaFragmentListener.
        mMediaFragmentListener = (MediaFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        CoordinatorLayout layout = (CoordinatorLayout)inflater.inflate(R.layout.fragment_smart_collection, container, false);

        ImageView backButton = layout.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        Bundle bundle = getArguments();
        String collectionId = bundle.getString("collectionId");

        mCollectionModel = (SmartCollection_Model) SmartCollectionHandler.getInstance().getCollectionModels().get(collectionId);

        // With no matching collection the bare layout is returned, and mAdapter and mRecyclerView
        // stay null, so the null-guarded event handlers below do nothing.
        if (mCollectionModel == null) return layout;

        AnalyticsHandler.getInstance().logAlbumOpened(SmartCollectionHandler.getInstance().getSmartCollectionAnalyticsName(mCollectionModel.uuid),
                DataHandler.getInstance().getUserId(), false, mCollectionModel.recordingIds.size(), 0, 0);

        mTitle = layout.findViewById(R.id.title);
        mTitle.setText(mCollectionModel.title);

        TextView description = layout.findViewById(R.id.description);
        description.setText(mCollectionModel.description);

        // TextUtils.isEmpty is true for null as well as "", so a missing description also hides
        // the view.
        if (TextUtils.isEmpty(mCollectionModel.description)) description.setVisibility(View.GONE);

        mMore = (ImageButton)layout.findViewById(R.id.more_button);
        mMore.setVisibility(View.GONE);

        mRecyclerView = layout.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter survives view recreation, so the list is built here only the first time.
        // Later data changes arrive through onCollectionsUpdated.
        if (mAdapter == null)
        {
            mAdapter = new SmartCollectionRecordingsListAdapter(getActivity(), generateListItems(), new SmartCollectionRecordingsListAdapter.OnItemClickListener()
            {
                @Override
                public void onItemClick(String mediaId)
                {
                    // The collection's analytics name serves as the session id passed with the
                    // selected item.
                    String mediaSessionId = SmartCollectionHandler.getInstance().getSmartCollectionAnalyticsName(mCollectionModel.uuid);

                    mMediaFragmentListener.onMediaItemSelected(mediaId, mediaSessionId, false);
                }
            });
        }
        mRecyclerView.setAdapter(mAdapter);

        // Top padding is 16dp. Bottom padding equals the playback bar height so the last rows can
        // scroll clear of the bar. onBottomPlaybackControlVisibilityChanged keeps this in step
        // afterwards.
        if (((MainActivity) getActivity()).isPlaybackControlVisible())
        {
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
        }

        // An unknown variant keeps the layout's own background, but the white tint and text
        // colours below still apply.
        if (DataHandler.IS_DARK_MODE)
        {
            AppBarLayout appBarLayout = layout.findViewById(R.id.appbar);

            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray"))
            {
                layout.setBackgroundColor(Color.parseColor("#16191e"));
                appBarLayout.setBackgroundColor(Color.parseColor("#16191e"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo"))
            {
                layout.setBackgroundColor(Color.parseColor("#0a0018"));
                appBarLayout.setBackgroundColor(Color.parseColor("#0a0018"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("black"))
            {
                layout.setBackgroundColor(Color.parseColor("#000000"));
                appBarLayout.setBackgroundColor(Color.parseColor("#000000"));
            }

            backButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            mTitle.setTextColor(Color.parseColor("#ffffff"));
            description.setTextColor(Color.parseColor("#7f838b"));
        }

        return layout;
    }

    /**
     * Adds a header row before each run of items that share a simplified date string. For example,
     * items dated A, A, B give header A, item, item, header B, item. This relies on the handler
     * returning items sorted so that equal dates are adjacent, and an empty collection yields an
     * empty list.
     */
    private ArrayList<CollectionDetailListItem_Model> generateListItems()
    {
        String currentDate = "";

        ArrayList<CollectionDetailListItem_Model> listItems = new ArrayList();

        ArrayList<CollectionDetailListItem_Model> items = SmartCollectionHandler.getInstance().getSortedCollectionListItemModels(mCollectionModel.uuid);

        for (CollectionDetailListItem_Model item : items)
        {
            if (!item.getSimplifiedDateString().equals(currentDate))
            {
                // Date header row
                CollectionDetailListItem_Model dateItem = new CollectionDetailListItem_Model(0, null, null, null, item.getSimplifiedDateString());
                listItems.add(dateItem);

                currentDate = item.getSimplifiedDateString();
            }

            listItems.add(item);
        }

        return listItems;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with the unregister at the start of onStop, so events are delivered only while
        // the fragment is started.
        EventBus.getDefault().register(this);

        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
        // If the browser is already connected the callback is registered now. Otherwise
        // Event_MediaControllerConnected triggers onConnected later.
        if (mediaBrowser.isConnected())
        {
            onConnected();
        }
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);

        super.onStop();

        ((MainActivity) getActivity()).showFab();

        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
        // mMediaId is null until onConnected has run, so unsubscribe happens only after a
        // connection was seen.
        if (mediaBrowser != null && mediaBrowser.isConnected() && mMediaId != null)
        {
            mediaBrowser.unsubscribe(mMediaId);
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // Removing the callback stops list redraws while the fragment is stopped.
        if (controller != null) controller.unregisterCallback(mMediaControllerCallback);
    }

    /**
     * Each change rebinds every row through notifyDataSetChanged. Null metadata is ignored.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback()
    {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata)
        {
            super.onMetadataChanged(metadata);

            if (metadata == null) return;

            Log.d("DEBUG", "Received metadata change to media " + metadata.getDescription().getMediaId());

            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state)
        {
            super.onPlaybackStateChanged(state);

            Log.d("DEBUG", "Received state change: " + state);

            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }
    };

    @Subscribe
    public void onBottomPlaybackControlVisibilityChanged(Event_BottomPlaybackControlVisibilityChanged event)
    {
        // mRecyclerView is null when onCreateView returned early for a missing collection.
        if (mRecyclerView == null) return;

        if (!event.isVisible()) mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, 0);
        else mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
    }

    @Subscribe
    public void onCollectionsUpdated(Event_CollectionsUpdated event)
    {
        // The list is regenerated from the handler so header rows match the current recordings.
        if (mAdapter != null)
        {
            mAdapter.updateListItems(generateListItems());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onMediaControllerConnected(Event_MediaControllerConnected event)
    {
        onConnected();
    }

    public String getMediaId()
    {
        // Returns null when there are no arguments or the key is absent, which is the case for
        // fragments made by newInstance.
        Bundle args = getArguments();
        if (args != null)
            return args.getString(ARG_MEDIA_ID);

        return null;
    }

    public void setMediaId(String mediaId)
    {
        // A new bundle replaces the whole argument set, so only the media id is kept in the
        // arguments afterwards.
        Bundle args = new Bundle(1);
        args.putString(ARG_MEDIA_ID, mediaId);
        setArguments(args);
    }

    public void onConnected()
    {
        // Skips work if the fragment has been detached from its activity.
        if (isDetached()) return;

        mMediaId = getMediaId();

        // Without a stored media id, the browser root is used instead.
        if (mMediaId == null)
            mMediaId = mMediaFragmentListener.getMediaBrowser().getRoot();

        // Only set the controller callback when attached to an activity!
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());

        if (mediaController != null) mediaController.registerCallback(mMediaControllerCallback);
    }

    @Subscribe
    public void onRecordingStarredUpdate(Event_RecordingStarredUpdate event)
    {
        // Subscribers with the default thread mode run on the posting thread, so the redraw is
        // moved to the UI thread.
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Stuff that updates the UI
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
