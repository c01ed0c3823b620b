/*
 * Shows the user's collections as a vertical list: a fixed block of titled entries, then the
 * user's own albums, then albums owned by others, each group sorted by title. Taps on the list go
 * through the adapter's click listener to openAlbum, which stacks a detail fragment over this one,
 * or to the add-sounds dialog and the share handler. Between onStart and onStop the fragment
 * listens on the default EventBus to rebuild the list, adjust its bottom padding and show errors.
 * Once the media browser is connected, either already in onStart or when the connected event
 * arrives, it subscribes to the browser and registers a controller callback, and onStop undoes
 * both.
 */
package com.brisanex.audiorecorder.fragments;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.adapters.CollectionsListAdapter;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.events.Event_BottomPlaybackControlVisibilityChanged;
import com.brisanex.audiorecorder.events.Event_CollectionError;
import com.brisanex.audiorecorder.events.Event_CollectionsUpdated;
import com.brisanex.audiorecorder.events.Event_MediaControllerConnected;
import com.brisanex.audiorecorder.events.Event_RecordingStarredUpdate;
import com.brisanex.audiorecorder.fragments.dialogs.AddSoundsToCollectionDialogFragment;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.CollectionsListItem_Model;
import com.brisanex.audiorecorder.playback.MediaFragmentListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The host activity is cast to MainActivity in several places, so this fragment only works inside
 * that activity.
 */
public class Main_Collections_Fragment extends BrisanexFragment {
    private static final String ARG_MEDIA_ID = "media_id";

    private RecyclerView mRecyclerView;
    private CollectionsListAdapter mAdapter;
    private CoordinatorLayout mLayout;
    private AppBarLayout mAppBarLayout;
    private MediaFragmentListener mMediaFragmentListener;
    /**
     * Set by onConnected and used by onStop to undo that subscription; it stays null until the
     * first connection, and onStop then skips the unsubscribe.
     */
    private String mMediaId;

    public static Main_Collections_Fragment newInstance() {
        return new Main_Collections_Fragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MediaFragmentListener, or this cast throws ClassCastException at
        // attach time.
        mMediaFragmentListener = (MediaFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mLayout = (CoordinatorLayout) inflater.inflate(R.layout.fragment_main_collections, container, false);
        mAppBarLayout = (AppBarLayout) mLayout.findViewById(R.id.appbar);
        mRecyclerView = (RecyclerView) mLayout.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter starts with a list built now; later EventBus updates replace it through
        // updateListItems.
        mAdapter = new CollectionsListAdapter(getActivity(), generateListItems(), new CollectionsListAdapter.OnItemClickListener() {
            @Override
            public void onCollectionClick(int position, String albumId) {
                openAlbum(albumId, false, false, false);
            }

            @Override
            public void onSmartCollectionClick(int position, String albumId) {
                openAlbum(albumId, true, false, false);
            }

            @Override
            public void onCreateNewAlbum() {
                // An empty id means no album was created, so nothing opens; on success the new
                // album opens with isNewCollection set.
                String albumId = AlbumHandler.getInstance().createNewAlbum();
                if (TextUtils.isEmpty(albumId)) {
                    return;
                }
                openAlbum(albumId, false, false, true);
            }

            @Override
            public void onAddRecordingsToAlbum(String albumId) {
                // Both this handler and the share handler look the album up by id in DataHandler's
                // current album map at the moment of the tap.
                Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(albumId);
                AddSoundsToCollectionDialogFragment addSoundsDialog = AddSoundsToCollectionDialogFragment
                        .newInstance(albumModel.uuid, albumModel.isSharedCollection);
                addSoundsDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onTransformAlbum(String albumId) {
                openAlbum(albumId, false, true, false);
            }

            @Override
            public void onItemShareClick(String albumId) {
                Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(albumId);
                ShareHandler.getInstance().startAlbumShare(albumModel);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // The list gets bottom padding of the control's height only if the bottom playback control
        // is already showing, so the last rows are not hidden behind it; later changes are handled
        // by onBottomPlaybackControlVisibilityChanged.
        if (((MainActivity) getActivity()).isPlaybackControlVisible()) {
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, (int) getContext().getResources()
                    .getDimension(R.dimen.bottom_playback_component_height));
        }

        if (DataHandler.IS_DARK_MODE) {
            switchToDarkMode();
        }

        return mLayout;
    }

    private void switchToDarkMode() {
        // Only these three variant names change the backgrounds; any other value leaves them as
        // inflated, though the title is still turned white below.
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

    /**
     * Adds, rather than replaces, a detail fragment in main_container over this one and puts the
     * transaction on the back stack, so Back pops it and shows this list again. Smart collections
     * always open SmartCollection_Fragment; other albums open Collection_Fragment only when a user
     * is signed in, and CollectionPreview_Fragment otherwise.
     */
    private void openAlbum(String albumId, boolean isSmartCollection, boolean isTransformCollection, boolean isNewCollection) {
        ((MainActivity)getActivity()).hideFab();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.enter_from_right,
                R.anim.exit_to_right, R.anim.exit_to_right);
        if (isSmartCollection) {
            transaction.add(R.id.main_container, SmartCollection_Fragment.newInstance(albumId));
        } else {
            if (DataHandler.getInstance().isUserSignedIn()) {
                transaction.add(R.id.main_container, Collection_Fragment.newInstance(albumId, false, isTransformCollection, isNewCollection));
            } else {
                transaction.add(R.id.main_container, CollectionPreview_Fragment.newInstance(albumId));
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the commit go through even after the activity has saved its
        // state, at the cost that this transaction may not be restored if the activity is
        // recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds the whole list on each call from DataHandler's current albums. Example: own albums
     * "beta" and "gamma" plus another user's "Alpha" sort to Alpha, beta, gamma, giving the four
     * fixed entries, then beta and gamma with code 1001, then the "Other's Collections" entry with
     * code 1000 and Alpha with code 1003.
     */
    private List<CollectionsListItem_Model> generateListItems() {
        List<CollectionsListItem_Model> items = new ArrayList<>();
        // Position 1 holds the 1004 entry that onRecordingStarredUpdate refreshes by index, so
        // inserting an entry before it would shift that refresh onto another row.
        items.add(new CollectionsListItem_Model(1000, "", getString(R.string.tab_collections_collection_smart_title), ""));
        items.add(new CollectionsListItem_Model(1004, "", "", ""));
        items.add(new CollectionsListItem_Model(1000, "", getString(R.string.tab_collections_collection_my_title), ""));
        items.add(new CollectionsListItem_Model(1002, "", getString(R.string.tab_collections_collection_my_description), ""));

        ArrayList<Album_Model> albums = new ArrayList<>(DataHandler.getInstance().getAlbumModels().values());
        Collections.sort(albums, new Comparator<Album_Model>() {
            @Override
            public int compare(Album_Model o1, Album_Model o2) {
                // Case-insensitive, so "alpha" sorts before "Beta" instead of after it by raw
                // character code.
                return o1.title.compareToIgnoreCase(o2.title);
            }
        });

        for (Album_Model model : albums) {
            // Ownership is decided by comparing ownerId with the current user id; the same test,
            // negated, picks the foreign albums below.
            if (model.ownerId.equals(DataHandler.getInstance().getUserId())) {
                items.add(new CollectionsListItem_Model(1001, model.uuid, model.title, ""));
            }
        }

        // Counting first means the section title is added only when at least one foreign album
        // exists.
        int numberOfForeignAlbums = 0;
        for (Album_Model model : albums) {
            if (!model.ownerId.equals(DataHandler.getInstance().getUserId())) {
                numberOfForeignAlbums++;
            }
        }

        if (numberOfForeignAlbums > 0) {
            items.add(new CollectionsListItem_Model(1000, "", "Other's Collections", ""));
            for (Album_Model model : albums) {
                // Each foreign album is guarded on its own: if building its entry throws, that
                // album is logged, reported to Crashlytics and skipped while the rest still
                // appear.
                try {
                    if (!model.ownerId.equals(DataHandler.getInstance().getUserId())) {
                        items.add(new CollectionsListItem_Model(1003, model.uuid, model.title, "From " + model.joinedUsers.get(model.ownerId).name));
                    }
                } catch (Exception e) {
                    Log.e("DEBUG", "Album issue " + e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        return items;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop limits every @Subscribe handler to the
        // started state.
        EventBus.getDefault().register(this);

        // If the browser is already connected, onConnected runs now; otherwise it runs when
        // Event_MediaControllerConnected is received.
        if (mMediaFragmentListener.getMediaBrowser().isConnected()) {
            onConnected();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
        // Undoes what onConnected set up: the browser subscription for mMediaId and the controller
        // callback.
        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
        if (mediaBrowser != null && mediaBrowser.isConnected() && mMediaId != null) {
            mediaBrowser.unsubscribe(mMediaId);
        }
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(getActivity());
        if (controllerCompat != null) {
            controllerCompat.unregisterCallback(mMediaControllerCallback);
        }
    }

    @Override
    public void setAppBarTranslationY(float translationY) {
        mAppBarLayout.setTranslationY(translationY);
    }

    @Subscribe
    public void onBottomPlaybackControlVisibilityChanged(Event_BottomPlaybackControlVisibilityChanged event) {
        // With the playback control hidden, the bottom padding falls back to 80dp instead of the
        // control's height; the top stays 16dp in both cases.
        if (!event.isVisible()) {
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, DataHandler.getInstance().dpToPx(80));
        } else {
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, (int) getContext().getResources()
                    .getDimension(R.dimen.bottom_playback_component_height));
        }
    }

    @Subscribe
    public void onCollectionsUpdated(Event_CollectionsUpdated event) {
        if (mAdapter != null) {
            // EventBus delivers @Subscribe methods with the default thread mode on the posting
            // thread, so the adapter change is moved to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is rebuilt in full and redrawn rather than patched.
                    mAdapter.updateListItems(generateListItems());
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /** AlbumHandler refuses a new collection past the user's limit; the user is told why. */
    @Subscribe
    public void onCollectionError(Event_CollectionError event) {
        Toast.makeText(getActivity(), event.errorMessage, Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onMediaControllerConnected(Event_MediaControllerConnected event) {
        onConnected();
    }

    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId,
                        List<MediaBrowserCompat.MediaItem> children) {
                }
            };

    /**
     * Registered in onConnected and unregistered in onStop; any metadata or playback state change
     * redraws the whole list.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback =
            new MediaControllerCompat.Callback() {

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    super.onMetadataChanged(metadata);
                    // A null metadata is ignored before its description is read.
                    if (metadata == null) {
                        return;
                    }
                    Log.d("DEBUG", "Received metadata change to media " + metadata.getDescription().getMediaId());
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    Log.d("DEBUG","Received state change: " + state);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };

    /**
     * Reads the id that setMediaId stored in the fragment's arguments; returns null when no
     * arguments were set.
     */
    public String getMediaId() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(ARG_MEDIA_ID);
        }
        return null;
    }

    // Sets the Media ID of the fragment.
    public void setMediaId(String mediaId) {
        // Replaces any existing arguments with a new bundle that holds only the media id.
        Bundle args = new Bundle(1);
        args.putString(ARG_MEDIA_ID, mediaId);
        setArguments(args);
    }

    /**
     * Reached both from onStart and from the connected event, so it can run more than once for the
     * same fragment.
     */
    public void onConnected() {
        if (isDetached()) {
            return;
        }

        mMediaId = getMediaId();
        // Without a media id in the arguments, the browser's root id is used.
        if (mMediaId == null) {
            mMediaId = mMediaFragmentListener.getMediaBrowser().getRoot();
        }

        // Unsubscribing first means a repeated call does not leave an earlier subscription for the
        // same id in place.
        mMediaFragmentListener.getMediaBrowser().unsubscribe(mMediaId);
        mMediaFragmentListener.getMediaBrowser().subscribe(mMediaId, mSubscriptionCallback);

        // Add MediaController callback so we can redraw the list when metadata changes:
        MediaControllerCompat controllerCompat =
                MediaControllerCompat.getMediaController(getActivity());
        if (controllerCompat != null) {
            controllerCompat.registerCallback(mMediaControllerCallback);
        }
    }

    @Subscribe
    public void onRecordingStarredUpdate(Event_RecordingStarredUpdate event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    // Only index 1 is redrawn, which is the 1004 entry placed there by
                    // generateListItems.
                    mAdapter.notifyItemChanged(1);
                }
            }
        });
    }
}
