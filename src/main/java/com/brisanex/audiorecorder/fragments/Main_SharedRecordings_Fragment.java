/*
 * Lists shared recordings from a media browser subscription, grouped under date headers, and
 * redraws the list when playback or recording data changes. onStart registers for EventBus events
 * and calls onConnected right away if the browser is already connected; otherwise
 * Event_MediaControllerConnected triggers it later. onConnected subscribes to a media ID and
 * registers a controller callback, and onChildrenLoaded builds the adapter or shows the empty
 * state. onStop undoes the EventBus registration, the subscription and the callback. The host
 * activity must implement MediaFragmentListener and be a MainActivity.
 */
package com.brisanex.audiorecorder.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.adapters.SharedRecordingsListAdapter;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.SharedRecordingHandler;
import com.brisanex.audiorecorder.events.Event_BottomPlaybackControlVisibilityChanged;
import com.brisanex.audiorecorder.events.Event_MediaControllerConnected;
import com.brisanex.audiorecorder.events.Event_RecordingUpdated;
import com.brisanex.audiorecorder.events.Event_SharedRecordingActivityFeedChecked;
import com.brisanex.audiorecorder.events.Event_SharedRecordingDetailsLoaded;
import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.brisanex.audiorecorder.models.RecordingListItem_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.playback.MediaFragmentListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Main_SharedRecordings_Fragment extends Fragment {

    /**
     * Argument key under which setMediaId stores the media ID to browse.
     */
    private static final String ARG_MEDIA_ID = "media_id";

    private MediaFragmentListener mMediaFragmentListener;
    /**
     * ID currently subscribed to; it is null until onConnected runs, and onStop uses it to
     * unsubscribe.
     */
    private String mMediaId;

    private RecyclerView mRecyclerView;
    /**
     * Null whenever the list is empty, so every redraw path checks it before notifying.
     */
    private SharedRecordingsListAdapter mAdapter;
    private ImageView mEmptyStateImage;
    private TextView mEmptyStateText;

    public static Main_SharedRecordings_Fragment newInstance() {
        return new Main_SharedRecordings_Fragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement MediaFragmentListener fails here with a
        // ClassCastException.
        mMediaFragmentListener = (MediaFragmentListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root view must be a RelativeLayout for this cast to succeed.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_main_sharing, container, false);

        mEmptyStateImage = (ImageView) rootView.findViewById(R.id.empty_state_image);
        mEmptyStateText = (TextView) rootView.findViewById(R.id.empty_state_text);

        // 0. Get view
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // 1. use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Adjust padding if needed.
        if (((MainActivity) getActivity()).isPlaybackControlVisible()) {
            // Bottom padding equal to the playback bar's height keeps the last rows from sitting
            // under the bar; later changes arrive through
            // onBottomPlaybackControlVisibilityChanged.
            mRecyclerView.setPadding(0, 0, 0, (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before onConnected lets Event_MediaControllerConnected reach this fragment
        // if the browser connects later.
        EventBus.getDefault().register(this);
        // When the browser is already connected, no connect event will come, so the subscription
        // is made here.
        if (mMediaFragmentListener.getMediaBrowser().isConnected()) {
            onConnected();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only redraws the existing rows; the list itself is rebuilt only in onChildrenLoaded.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
        // mMediaId is null if onConnected never ran, and unsubscribing needs a connected browser.
        if (mediaBrowser != null && mediaBrowser.isConnected() && mMediaId != null) {
            mediaBrowser.unsubscribe(mMediaId);
        }
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(getActivity());
        if (controllerCompat != null) {
            controllerCompat.unregisterCallback(mMediaControllerCallback);
        }
    }

    /**
     * Returns null when no arguments were set, which makes onConnected fall back to the browser
     * root.
     */
    public String getMediaId() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(ARG_MEDIA_ID);
        }
        return null;
    }

    public void setMediaId(String mediaId) {
        // Replaces the arguments with a Bundle that holds only the media ID, which getMediaId
        // reads back when onConnected runs.
        Bundle args = new Bundle(1);
        args.putString(ARG_MEDIA_ID, mediaId);
        setArguments(args);
    }

    // Receives callbacks from the MediaController.
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            // Null metadata is ignored, with no redraw.
            if (metadata == null) {
                return;
            }
            Log.d("DEBUG", "Received metadata change to media " + metadata.getDescription().getMediaId());
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            Log.d("DEBUG", "Received state change: " + state);
            // Every playback state change redraws the whole list, not only the affected row.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };


    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {

            // With no children, the adapter is dropped and the empty state shown; the return also
            // skips the deep-link step below.
            if (children.size() == 0) {
                mAdapter = null;
                mRecyclerView.setAdapter(null);
                mEmptyStateImage.setVisibility(View.VISIBLE);
                mEmptyStateText.setVisibility(View.VISIBLE);
                return;
            } else {
                ArrayList<RecordingListItem_Model> listItems = new ArrayList<>();
                String dateHeader = "";
                // Order follows DataHandler's sorted models, not children. A header is added
                // whenever the date differs from the previous matched model's. Dates A, A, B give
                // headers A and B. Same-date models group only if adjacent, and a header is added
                // only once a child matches.
                for (SharedRecording_Model sharedRecordingModel : DataHandler.getInstance().getSortedSharedRecordingModels()) {
                    for (MediaBrowserCompat.MediaItem mediaItem : children) {
                        // Matching is by substring, so a child's media ID only has to contain the
                        // model's uuid. break keeps the first such child, and a child that matches
                        // no model never appears.
                        if (mediaItem.getMediaId().contains(sharedRecordingModel.uuid)) {
                            if (!sharedRecordingModel.simplifiedDateString.equals(dateHeader)) {
                                dateHeader = sharedRecordingModel.simplifiedDateString;
                                // Type 0: date header
                                RecordingListItem_Model dateItem = new RecordingListItem_Model(
                                        0,
                                        null, dateHeader, "");
                                listItems.add(dateItem);
                            }
                            // Type 1: recording entry
                            RecordingListItem_Model recordingItem = new RecordingListItem_Model(
                                    1,
                                    mediaItem, null, "");
                            listItems.add(recordingItem);
                            break;
                        }
                    }
                }

                // Headers are added only with a matching child, so this is empty when no child
                // matches a model.
                if (listItems.size() > 0) {
                    mEmptyStateImage.setVisibility(View.GONE);
                    mEmptyStateText.setVisibility(View.GONE);

                    // Row taps go to the host's onMediaItemSelected and comment taps to
                    // onSharedRecordingComment, both with the item's media ID and false.
                    mAdapter = new SharedRecordingsListAdapter(getActivity(), listItems, new SharedRecordingsListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(MediaBrowserCompat.MediaItem item) {
                            mMediaFragmentListener.onMediaItemSelected(item.getMediaId(), false);
                        }

                        @Override
                        public void onItemComment(MediaBrowserCompat.MediaItem item) {
                            mMediaFragmentListener.onSharedRecordingComment(item.getMediaId(), false);
                        }
                    });

                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter = null;
                    mRecyclerView.setAdapter(null);
                    mEmptyStateImage.setVisibility(View.VISIBLE);
                    mEmptyStateText.setVisibility(View.VISIBLE);
                }

            }

            // Push notification deeplink handling.
            if (!TextUtils.isEmpty(SharedRecordingHandler.getInstance().getDeepLinkSharedRecordingId())) {
                // The 200 ms delay runs the jump after this load finishes; the deep-link ID is
                // read again when the runnable fires.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsHandler.getInstance().logRecordingFeedOpened(SharedRecordingHandler.getInstance().getDeepLinkSharedRecordingId(), "push_notification");
                        mMediaFragmentListener.onSharedRecordingComment(MediaIDHelper.generateMediaIDFromRecordingId(SharedRecordingHandler.getInstance().getDeepLinkSharedRecordingId()), false);
                        // Clearing the ID makes the isEmpty check above fail on later loads, so
                        // each deep link is followed only once.
                        SharedRecordingHandler.getInstance().setDeeplLinkSharedRecordingId("");
                    }
                }, 200);
            }
        }

        @Override
        public void onError(@NonNull String id) {
        }

    };

    /**
     * Runs from onStart and from the connect event, so it can run more than once; unsubscribing
     * before subscribing keeps one subscription per ID.
     */
    public void onConnected() {
        // Does nothing once the fragment has been detached from its activity.
        if (isDetached()) {
            return;
        }
        mMediaId = getMediaId();
        if (mMediaId == null) {
            // With no ID in the arguments, the browser's root is listed.
            mMediaId = mMediaFragmentListener.getMediaBrowser().getRoot();
        }
        mMediaFragmentListener.getMediaBrowser().unsubscribe(mMediaId);
        mMediaFragmentListener.getMediaBrowser().subscribe(mMediaId, mSubscriptionCallback);

        // Register a Callback to stay in sync
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            mediaController.registerCallback(mMediaControllerCallback);
        }
    }

    @Subscribe
    public void onMediaControllerConnected(Event_MediaControllerConnected event) {
        onConnected();
    }

    @Subscribe
    public void onBottomPlaybackControlVisibilityChanged(Event_BottomPlaybackControlVisibilityChanged event) {
        // Padding follows the playback bar: zero when the bar is hidden and the bar's height when
        // it is shown, so the last row is never covered.
        if (!event.isVisible()) {
            mRecyclerView.setPadding(0, 0, 0, 0);
        } else {
            mRecyclerView.setPadding(0, 0, 0, (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
        }
    }

    @Subscribe
    public void onRecordingUpdated(Event_RecordingUpdated event) {
        // Events may be posted from background threads, so the redraw is moved to the UI thread;
        // the two handlers below do the same.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Subscribe
    public void onSharedRecordingDetailsLoaded(Event_SharedRecordingDetailsLoaded event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Subscribe
    public void onSharedRecordingActivityFeedChecked(Event_SharedRecordingActivityFeedChecked event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

}
