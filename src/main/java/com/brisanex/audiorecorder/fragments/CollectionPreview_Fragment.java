/*
 * Shows one collection's recordings in a RecyclerView as rows grouped under date headers, newest
 * first, looking the collection up by id in the DataHandler album map when the view is built, on
 * every resume and on each collections-updated event. An own collection gets a flat list of every
 * recording, while a shared collection also shows its owner and a collapsed list of the three
 * newest recordings with a toggle row, a "Last Comment" separator and the latest comment. The
 * generate methods build the adapter rows and record row counts in fields that the expand and
 * collapse handlers use for their adapter notifications. onStart registers for EventBus events and
 * media controller callbacks, onStop undoes both, and playback or metadata changes make the
 * adapter rebind its rows.
 */
package com.brisanex.audiorecorder.fragments;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.CollectionCommentsActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.adapters.CollectionRecordingsListAdapter;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_BottomPlaybackControlVisibilityChanged;
import com.brisanex.audiorecorder.events.Event_CollectionsUpdated;
import com.brisanex.audiorecorder.events.Event_MediaControllerConnected;
import com.brisanex.audiorecorder.fragments.dialogs.AddSoundsToCollectionDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.RemoveRecordingFromCollectionDialogFragment;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.CollectionDetailListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.playback.MediaFragmentListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeComparator;

public class CollectionPreview_Fragment extends Fragment {
    /**
     * Key read by getMediaId and written by setMediaId; the collection id uses its own
     * "collectionId" key.
     */
    private static final String ARG_MEDIA_ID = "media_id";
    /**
     * Stays null until onConnected runs; onStop unsubscribes from the media browser only when it
     * is set.
     */
    private String mMediaId;
    private ImageView mBackButton;
    private RecyclerView mRecyclerView;
    private TextView mTitle;
    /**
     * Read from the "collectionId" argument in onCreateView and used again by updateContent to
     * look the album up afresh each time.
     */
    private String mAlbumId;
    private Album_Model mAlbumModel;
    private CollectionRecordingsListAdapter mAdapter;
    private int mCollapsedRecordingsCount = 3; // Nb of collapsed recordings to display before "View all..." option
    private boolean mIsRecordingListExpanded = false; // All recordings expanded or collapsed
    /**
     * Number of rows the collapsed list uses for recordings, date headers included; it is also the
     * index of the toggle row that follows them. Reset and recounted by
     * generateCollapsedListItems.
     */
    private int mCollapsedRecordingItemsCount;
    /**
     * Number of rows the expanded list uses for recordings and date headers, which is also the
     * index of its toggle row. It is set only by generateExpandedListItems, so collapsing reuses
     * the value from the last expand.
     */
    private int mAllRecordingItemsCount;
    private RelativeLayout mOwnerLayout;
    private ImageView mOwnerAvatar;
    private TextView mOwnerName;

    /**
     * Host activity cast in onAttach; supplies the media browser and receives the item selections.
     */
    private MediaFragmentListener mMediaFragmentListener;

    public CollectionPreview_Fragment() {
    }


    /**
     * Builds the fragment with the collection id stored under "collectionId", which onCreateView
     * reads back.
     */
    public static CollectionPreview_Fragment newInstance(String collectionId) {
        CollectionPreview_Fragment fragment = new CollectionPreview_Fragment();

        Bundle args = new Bundle();
        args.putString("collectionId", collectionId);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MediaFragmentListener, or this cast throws ClassCastException
        // when the fragment attaches.
        mMediaFragmentListener = (MediaFragmentListener) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CoordinatorLayout rootView = (CoordinatorLayout) inflater.inflate(
                R.layout.fragment_collection_preview, container, false);

        // Back button
        mBackButton = (ImageView) rootView.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves through the activity's back handling, the same path updateContent takes
                // when the collection disappears.
                getActivity().onBackPressed();
            }
        });

        // Get arguments passed from Activity
        mAlbumId = getArguments().getString("collectionId");

        // Look up the collection
        mAlbumModel = DataHandler.getInstance().getAlbumModels().get(mAlbumId);


        // Collection no longer exists
        if(mAlbumModel == null) {
            // Returns a bare layout with no title or adapter, so mRecyclerView stays null, which
            // the padding event handler checks for; onResume then calls updateContent, which goes
            // back.
            return rootView;
        }

        // Title
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mTitle.setText(mAlbumModel.title);


        // RecyclerView
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // Apply bottom padding for RecyclerView if playback component is currently visible
        if(((MainActivity)getActivity()).isPlaybackControlVisible()) {
            // Keeps a 16dp top padding and, while the bottom playback component shows, a bottom
            // padding equal to its height, matching what onBottomPlaybackControlVisibilityChanged
            // applies later.
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0,
                    (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
        }

        // Owner info
        mOwnerLayout = (RelativeLayout) rootView.findViewById(R.id.owner_layout);
        mOwnerAvatar = (ImageView) rootView.findViewById(R.id.owner_avatar);
        mOwnerName = (TextView) rootView.findViewById(R.id.owner_name);

        // Setup UI depending on whether this is your own or join-shared collection
        if(mAlbumModel.isSharedCollection) {
            // The shared layout can leave mAdapter unset if the owner has no entry in joinedUsers.
            showSharedCollectionLayout();
        }
        else {
            showOwnCollectionLayout();
        }

        return rootView;
    }

    /**
     * Hides the owner row and attaches a new adapter over every recording; its "view all" callback
     * does nothing, since this list is never collapsed.
     */
    private void showOwnCollectionLayout() {
        mOwnerLayout.setVisibility(View.GONE);

        // Setup adapter with the generated list items
        mAdapter = new CollectionRecordingsListAdapter(getActivity(), generateListItems(), mAlbumModel.uuid, new CollectionRecordingsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String mediaId) {
                // Hands the tapped recording and this collection's id to the host activity.
                mMediaFragmentListener.onMediaItemSelected(mediaId, mAlbumId, false);
            }

            @Override
            public void onItemRemoveClick(String mediaId) {
                // Open dialog for removing Recording from Collection
                RemoveRecordingFromCollectionDialogFragment dialog = RemoveRecordingFromCollectionDialogFragment.newInstance(mAlbumModel.uuid, mediaId);
                dialog.show(getActivity().getFragmentManager(), "dialog");
            }

            @Override
            public void onAddSounds() {
                AddSoundsToCollectionDialogFragment dialog = AddSoundsToCollectionDialogFragment.newInstance(mAlbumModel.uuid, mAlbumModel.isSharedCollection);
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onViewAllClicked(String action) {
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }


    /**
     * Fills the owner row and attaches a new adapter over the collapsed list, but only when the
     * owner appears in joinedUsers; otherwise the views and the current adapter are left as they
     * were.
     */
    private void showSharedCollectionLayout() {

        if(mAlbumModel != null && mAlbumModel.joinedUsers.get(mAlbumModel.ownerId) != null) {

            mOwnerLayout.setVisibility(View.VISIBLE);

            // Avatar
            if(!TextUtils.isEmpty(mAlbumModel.joinedUsers.get(mAlbumModel.ownerId).avatar)) {
                // Loads the owner's avatar cropped to a circle and falls back to the default
                // account icon if loading fails.
                Picasso.with(getContext())
                        .load(mAlbumModel.joinedUsers.get(mAlbumModel.ownerId).avatar)
                        .transform(new CropCircleTransformation())
                        .error(R.drawable.ic_account_circle_purple_24dp)
                        .into(mOwnerAvatar);
            }
            else {
                mOwnerAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
            }

            // Full name or "by me"
            if(mAlbumModel.ownerId.equals(DataHandler.getInstance().getUserId())) {
                // The owner is the signed-in user, so the row shows the "shared by me" text
                // instead of a name.
                mOwnerName.setText(R.string.generic_shared_by_me);
            }
            else {
                mOwnerName.setText(getString(R.string.generic_shared_by, mAlbumModel.joinedUsers.get(mAlbumModel.ownerId).name));
            }

            // Setup adapter with the collapsed list items
            ArrayList<CollectionDetailListItem_Model> collapsedListItems = generateCollapsedListItems();

            mAdapter = new CollectionRecordingsListAdapter(getActivity(), collapsedListItems, mAlbumModel.uuid, new CollectionRecordingsListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(String mediaId) {
                    mMediaFragmentListener.onMediaItemSelected(mediaId, mAlbumId, false);
                }

                @Override
                public void onItemRemoveClick(String mediaId) {
                    // Open dialog for removing Recording from Collection
                    RemoveRecordingFromCollectionDialogFragment dialog = RemoveRecordingFromCollectionDialogFragment.newInstance(mAlbumModel.uuid, mediaId);
                    dialog.show(getActivity().getFragmentManager(), "dialog");
                }

                @Override
                public void onAddSounds() {
                    AddSoundsToCollectionDialogFragment dialog = AddSoundsToCollectionDialogFragment.newInstance(mAlbumModel.uuid, mAlbumModel.isSharedCollection);
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                }

                @Override
                public void onViewAllClicked(String action) {
                    // Expanding regenerates the rows first, which sets mAllRecordingItemsCount,
                    // then reports the new recording rows and the toggle row. With 5 recordings on
                    // dates A, A, B, B, C the collapsed list has 5 recording rows (A, r1, r2, B,
                    // r3), the expanded list 8 (adding r4, C, r5), so rows 5 to 7 are inserted and
                    // row 8, the toggle, is changed.
                    if (action.equals("show_recordings")) {
                        mIsRecordingListExpanded = true;
                        mAdapter.updateListItems(generateExpandedListItems());
                        mAdapter.notifyItemRangeInserted(mCollapsedRecordingItemsCount, mAllRecordingItemsCount - mCollapsedRecordingItemsCount);
                        mAdapter.notifyItemChanged(mAllRecordingItemsCount);
                    }
                    else if (action.equals("hide_recordings")) {
                        // Collapsing runs the same counts in reverse: with the example above, the
                        // 3 rows from index 5 are removed and index 5, now the toggle row again,
                        // is changed.
                        mIsRecordingListExpanded = false;
                        mAdapter.updateListItems(generateCollapsedListItems());
                        mAdapter.notifyItemRangeRemoved(mCollapsedRecordingItemsCount, mAllRecordingItemsCount - mCollapsedRecordingItemsCount);
                        if (mAlbumModel.albumRecordings.size() > mCollapsedRecordingsCount) {
                            mAdapter.notifyItemChanged(mCollapsedRecordingItemsCount);
                        }
                        else {
                            // Nothing is hidden, so the collapsed list has no toggle row.
                            mAdapter.notifyItemRemoved(mCollapsedRecordingItemsCount);
                        }
                    }
                    else {
                        // Any other action opens the comments screen for this collection;
                        // "add_comment" also sets the extra that asks it to start a new comment.
                        Intent intent = new Intent(getContext(), CollectionCommentsActivity.class);
                        intent.putExtra("albumId", mAlbumModel.uuid);
                        if (action.equals("add_comment")) {
                            intent.putExtra("addComment", true);
                        }
                        getContext().startActivity(intent);
                    }
                }
            });
            mRecyclerView.setAdapter(mAdapter);
        }
    }


    // Returns list of Recording models sorted with newest Sound appearing first
    private ArrayList<Recording_Model> getSortedRecordingModels(ArrayList<Recording_Model> recordings) {
        // Sort ascending by date and time, then reverse
        Collections.sort(recordings, new Comparator<Recording_Model>() {
            @Override
            public int compare(Recording_Model model1, Recording_Model model2)
            {
                return DateTimeComparator.getInstance().compare(model1.dateTime, model2.dateTime);
            }
        });
        Collections.reverse(recordings);

        return recordings;
    }


    /**
     * Builds the full row list for an own collection: a type 0 header carrying the date string
     * whenever a recording's simplified date differs from the one before, followed by a type 1 row
     * carrying the recording uuid. Sorted recordings dated A, A, B give header A, r1, r2, header
     * B, r3, five rows. An album with no recordings gives an empty list.
     */
    private ArrayList<CollectionDetailListItem_Model> generateListItems() {
        ArrayList<CollectionDetailListItem_Model> listItems = new ArrayList<>();

        // Generate list items for sorted recording models
        ArrayList<Recording_Model> recordings = new ArrayList<>(this.mAlbumModel.albumRecordings.values());
        recordings = getSortedRecordingModels(recordings);

        if (recordings.size() != 0) {
            String latestSimplifiedDateString = "";
            for (Recording_Model r : recordings) {
                if (!r.simplifiedDateString.equals(latestSimplifiedDateString)) {
                    latestSimplifiedDateString = r.simplifiedDateString;

                    // Add ListItem representing date bucket
                    CollectionDetailListItem_Model datebucketListItem = new CollectionDetailListItem_Model(0, "", latestSimplifiedDateString);
                    listItems.add(datebucketListItem);
                }
                CollectionDetailListItem_Model recordingListItem = new CollectionDetailListItem_Model(1, r.uuid, null);
                listItems.add(recordingListItem);
            }
        }

        return listItems;
    }


    /**
     * Builds the shared collection's collapsed rows: up to mCollapsedRecordingsCount newest
     * recordings with their date headers, a type 3 toggle row when more recordings exist, then a
     * type 4 separator and, if comments exist, a type 5 row with the latest comment's uuid. The
     * separator is added even when the album has no recordings.
     */
    private ArrayList<CollectionDetailListItem_Model> generateCollapsedListItems() {
        ArrayList<CollectionDetailListItem_Model> listItems = new ArrayList<>();
        mCollapsedRecordingItemsCount = 0;

        // Generate list items for sorted recording models
        ArrayList<Recording_Model> recordings = new ArrayList<>(this.mAlbumModel.albumRecordings.values());
        recordings = getSortedRecordingModels(recordings);

        if (recordings.size() > 0) {
            String latestSimplifiedDateString = "";
            int count = 0;
            for (Recording_Model r : recordings) {
                // Only display certain collapsedRecordingsCount of recordings in collapsed mode
                if (count >= mCollapsedRecordingsCount) {
                    // Stops at the recording limit, so a date header for a later recording is
                    // never added without its recording.
                    break;
                }

                if (!r.simplifiedDateString.equals(latestSimplifiedDateString)) {
                    latestSimplifiedDateString = r.simplifiedDateString;

                    // Add ListItem representing date bucket
                    CollectionDetailListItem_Model datebucketListItem = new CollectionDetailListItem_Model(0, "", latestSimplifiedDateString);
                    listItems.add(datebucketListItem);
                    // Headers count toward mCollapsedRecordingItemsCount, so the count gives the
                    // toggle row's index rather than the number of recordings.
                    mCollapsedRecordingItemsCount++;
                }

                // Add Sound item
                CollectionDetailListItem_Model recordingListItem = new CollectionDetailListItem_Model(1, r.uuid, null);
                listItems.add(recordingListItem);
                count++;
                mCollapsedRecordingItemsCount++;
            }

            // Compares the album's total against the limit; with 5 recordings the label reads
            // "View all (5) sounds", and with 3 or fewer no toggle row is added.
            if (mAlbumModel.albumRecordings.size() > mCollapsedRecordingsCount) {
                CollectionDetailListItem_Model viewAllListItem = new CollectionDetailListItem_Model(3, "", "View all (" + mAlbumModel.albumRecordings.size() + ") sounds");
                listItems.add(viewAllListItem);
            }
        }

        // Add separator "Last Comment"
        CollectionDetailListItem_Model lastCommentListItem = new CollectionDetailListItem_Model(4, "", "Last Comment");
        listItems.add(lastCommentListItem);

        // Add last comment if there are any
        if(mAlbumModel.commentCount > 0) {
            // Relies on AlbumHandler returning a comment whenever commentCount is above zero; a
            // null result here would throw.
            CollectionDetailListItem_Model lastComment = new CollectionDetailListItem_Model(5, AlbumHandler.getInstance().getLatestCommentForAlbum(mAlbumModel.uuid).uuid, "");
            listItems.add(lastComment);
        }

        return listItems;
    }


    /**
     * Builds every recording with its date headers, counting those rows into
     * mAllRecordingItemsCount, then always adds the "Show recent sounds only" toggle row, the
     * separator and the latest comment when there is one.
     */
    private ArrayList<CollectionDetailListItem_Model> generateExpandedListItems() {
        ArrayList<CollectionDetailListItem_Model> listItems = new ArrayList<>();
        mAllRecordingItemsCount = 0;

        // Generate list items for sorted recording models
        ArrayList<Recording_Model> recordings = new ArrayList<>(this.mAlbumModel.albumRecordings.values());
        recordings = getSortedRecordingModels(recordings);

        String latestSimplifiedDateString = "";
        for (Recording_Model r : recordings) {
            if (!r.simplifiedDateString.equals(latestSimplifiedDateString)) {
                latestSimplifiedDateString = r.simplifiedDateString;

                // Add ListItem representing date bucket
                CollectionDetailListItem_Model datebucketListItem = new CollectionDetailListItem_Model(0, "", latestSimplifiedDateString);
                listItems.add(datebucketListItem);
                mAllRecordingItemsCount++;
            }

            // Add Sound item
            CollectionDetailListItem_Model recordingListItem = new CollectionDetailListItem_Model(1, r.uuid, null);
            listItems.add(recordingListItem);
            mAllRecordingItemsCount++;
        }

        CollectionDetailListItem_Model viewAllListItem = new CollectionDetailListItem_Model(3, "", "Show recent sounds only");
        listItems.add(viewAllListItem);

        // Add separator "Last Comment"
        CollectionDetailListItem_Model lastCommentListItem = new CollectionDetailListItem_Model(4, "", "Last Comment");
        listItems.add(lastCommentListItem);

        // Add last comment if there are any
        if(mAlbumModel.commentCount > 0) {
            CollectionDetailListItem_Model lastComment = new CollectionDetailListItem_Model(5, AlbumHandler.getInstance().getLatestCommentForAlbum(mAlbumModel.uuid).uuid, "");
            listItems.add(lastComment);
        }

        return listItems;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list every time the fragment comes back, which also catches a collection
        // deleted while it was away.
        this.updateContent();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop so events arrive only while the fragment is
        // started; EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this);

        // Hide FAB
        ((MainActivity) getActivity()).hideFab();

        // Register for media callbacks if the media browser is already connected
        if((mMediaFragmentListener.getMediaBrowser().isConnected())) {
            // If the browser is not yet connected, onMediaControllerConnected runs the same setup
            // when that event arrives.
            onConnected();
        }
    }


    @Override
    public void onStop() {
        // Unregistered before the shared album state is written, so no collections-updated event
        // refreshes the list while it is stopping.
        EventBus.getDefault().unregister(this);

        super.onStop();

        // Update album local state
        DataHandler.getInstance().updateAlbumLocalState(mAlbumId);
        // Saves the album's local state and clears the edit-mode flag on DataHandler each time the
        // fragment stops.
        DataHandler.getInstance().isCollectionInEditMode = false;

        // Unsubscribe from the media browser
        final MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            if (mMediaId != null) {
                mediaBrowser.unsubscribe(mMediaId);
            }
        }

        // Stop receiving media controller callbacks
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            // Pairs with the registerCallback in onConnected so the callback stops notifying this
            // fragment's adapter.
            mediaController.unregisterCallback(mMediaControllerCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Show FAB
        ((MainActivity) getActivity()).showFab();
    }


    @Subscribe
    public void onBottomPlaybackControlVisibilityChanged(Event_BottomPlaybackControlVisibilityChanged event) {
        // Null when the collection was missing at onCreateView, in which case there is no list to
        // pad.
        if(mRecyclerView == null)
            return;

        if(!event.isVisible()) {
            // Without the playback component only the 16dp top padding remains.
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, 0);
        }
        else {
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0,
                    (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
        }
    }


    @Subscribe
    public void onCollectionsUpdated(Event_CollectionsUpdated event) {

        // Dispatch to UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateContent();
            }
        });

    }


    /**
     * Reloads the album and redraws the whole list, going back if the album is gone. Shared
     * collections keep the current expanded or collapsed state, so the collapsed rows from the
     * layout call are replaced by the expanded ones when needed.
     */
    private void updateContent() {

        this.mAlbumModel = DataHandler.getInstance().getAlbumModels().get(mAlbumId);
        if (this.mAlbumModel == null) {
            // Go back if the Album currently previewed has been deleted
            getActivity().onBackPressed();
            return;
        }

        if(mAlbumModel.isSharedCollection) {
            // Refresh entire layout
            showSharedCollectionLayout();
            if(mAdapter != null) {
                // Update all recordings
                if(mIsRecordingListExpanded) {
                    mAdapter.updateListItems(generateExpandedListItems());
                }
                else {
                    mAdapter.updateListItems(generateCollapsedListItems());
                }
                mAdapter.notifyDataSetChanged();
            }
        }
        else {
            // Refresh entire layout
            showOwnCollectionLayout();
            if(mAdapter != null) {
                mAdapter.updateListItems(generateListItems());
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void onMediaControllerConnected(Event_MediaControllerConnected event) {
        onConnected();
    }


    /**
     * Reads the media id from the current arguments, or null when there are no arguments or no id
     * was set.
     */
    public String getMediaId() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(ARG_MEDIA_ID);
        }
        return null;
    }

    public void setMediaId(String mediaId) {
        // Replaces the whole arguments bundle with a new one holding only the media id, so the
        // "collectionId" stored by newInstance is no longer in it.
        Bundle args = new Bundle(1);
        args.putString(ARG_MEDIA_ID, mediaId);
        setArguments(args);
    }


    // This is called when the Activity has successfully connected to the Service
    public void onConnected() {

        // Skips setup once the fragment has been detached, since the activity lookup below needs a
        // host.
        if (isDetached()) {
            return;
        }

        mMediaId = getMediaId();
        if (mMediaId == null) {
            // Without an explicit media id the browser's root id is used, which onStop later
            // unsubscribes.
            mMediaId = mMediaFragmentListener.getMediaBrowser().getRoot();
        }

        // Register for MediaController callbacks
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            // Called from onStart or the connection event; onStop removes the callback again.
            mediaController.registerCallback(mMediaControllerCallback);
        }
    }


    // Receive callbacks from the MediaController. Here we're refreshing the list based on
    // different type of callbacks like when the metadata changes.
    private final MediaControllerCompat.Callback mMediaControllerCallback =
            new MediaControllerCompat.Callback() {
                // A null metadata update is ignored; otherwise every row is rebound so each can
                // reflect the current item.
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    super.onMetadataChanged(metadata);
                    if (metadata == null) {
                        return;
                    }
                    Log.d("DEBUG", "Received metadata change to media "
                            + metadata.getDescription().getMediaId());
                    if(mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    Log.d("DEBUG", "Received state change: " + state);
                    if(mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };


}
