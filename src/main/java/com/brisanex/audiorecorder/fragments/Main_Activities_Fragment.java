/*
 * Shows a reverse-chronological feed of activities as cards in a RecyclerView, built from the
 * activity models held by DataHandler. Each model becomes a list item carrying its index, an
 * adapter view type chosen from its activity type, its uuid and a relative age string such as "3
 * hours ago". Tapping a card's album or comments action opens a Collection_Fragment on top of this
 * one and logs the interaction. Media browser and controller hooks are set up in onStart, either
 * directly or once Event_MediaControllerConnected arrives, and torn down in onStop. An EventBus
 * subscription changes the list's bottom padding when the playback control shows or hides.
 */
package com.brisanex.audiorecorder.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.adapters.ActivitiesListAdapter;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_BottomPlaybackControlVisibilityChanged;
import com.brisanex.audiorecorder.events.Event_MediaControllerConnected;
import com.brisanex.audiorecorder.models.ActivitiesListItem_Model;
import com.brisanex.audiorecorder.models.Activity_Model;
import com.brisanex.audiorecorder.playback.MediaFragmentListener;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeComparator;

/**
 * Fields are filled in lifecycle order: onAttach sets the media listener, onCreateView sets the
 * views and adapter, and onConnected (from onStart or the connect event) sets mMediaId, so the
 * callbacks below rely on that order.
 */
public class Main_Activities_Fragment extends BrisanexFragment {

    /**
     * Arguments key written by setMediaId and read back by getMediaId.
     */
    private static final String ARG_MEDIA_ID = "media_id";

    private CoordinatorLayout mLayout;
    private RecyclerView mRecyclerView;
    private ActivitiesListAdapter mAdapter;

    /**
     * Media id subscribed in onConnected and unsubscribed in onStop; it stays null until the first
     * connection, and onStop skips the unsubscribe in that case.
     */
    private String mMediaId;
    private AppBarLayout mAppBarLayout;

    private MediaFragmentListener mMediaFragmentListener;
    /**
     * Passed to subscribe in onConnected; the feed itself is built from DataHandler, not from the
     * children this receives.
     */
    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                }
            };

    /**
     * No arguments are set here, so getMediaId returns null and onConnected falls back to the
     * browser root unless setMediaId is called first.
     */
    public static Main_Activities_Fragment newInstance() {
        Main_Activities_Fragment fragment = new Main_Activities_Fragment();
        return fragment;
    }

    /***
     * Init callbacks
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback =
            new MediaControllerCompat.Callback() {
                // A null metadata is ignored; otherwise the whole list is redrawn with the same
                // items so cards can reflect the new media.
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    super.onMetadataChanged(metadata);
                    if (metadata == null) {
                        return;
                    }
                    Log.d("DEBUG", "Received metadata change to media " +
                            metadata.getDescription().getMediaId());
                    mAdapter.notifyDataSetChanged();
                }

                // The adapter check covers a state change arriving before onCreateView has created
                // the adapter; the state is logged even when it is null.
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    Log.d("DEBUG", "Received state change: " + state);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MediaFragmentListener, otherwise this cast throws
        // ClassCastException when the fragment is attached.
        mMediaFragmentListener = (MediaFragmentListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        mLayout = (CoordinatorLayout)inflater.inflate(R.layout.fragment_main_activities, container, false);
        mAppBarLayout = (AppBarLayout)mLayout.findViewById(R.id.appbar);

        mRecyclerView = (RecyclerView)mLayout.findViewById(R.id.recycler_view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The items are built once per view creation; later controller callbacks only redraw these
        // same items through notifyDataSetChanged.
        List<ActivitiesListItem_Model> listItems = this.generateListItems();
        mAdapter = new ActivitiesListAdapter(getActivity(), mRecyclerView, listItems, new ActivitiesListAdapter.OnItemClickListener() {
            @Override
            public void onOpenAlbum(String albumUuid, String activityUuid) {

                // Albums that aren't loaded can't be opened
                if (DataHandler.getInstance().getAlbumModels().get(albumUuid) == null) {
                    Toast.makeText(Main_Activities_Fragment.this.getActivity(), R.string.generic_cant_find_album, Toast.LENGTH_SHORT).show();
                    return;
                }

                ((MainActivity)getActivity()).hideFab();

                // add rather than replace keeps this feed alive underneath the album screen, and
                // addToBackStack(null) lets the back button pop the album fragment and return
                // here.
                FragmentTransaction transaction =
                        getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.enter_from_right, R.anim.exit_to_right, R.anim.exit_to_right);
                // The second argument is false here and true in onOpenAlbumComments; that flag and
                // the analytics label are the only differences between the two handlers.
                transaction.add(R.id.main_container, Collection_Fragment.newInstance(albumUuid, false, false, false));

                transaction.addToBackStack(null);
                // commitAllowingStateLoss lets the transaction go through even if the activity
                // state has already been saved, at the cost of it possibly being lost on restore.
                transaction.commitAllowingStateLoss();

                // The last two analytics fields are passed as empty strings for album card
                // actions.
                AnalyticsHandler.getInstance().logActivityCardInteraction(
                        activityUuid,
                        albumUuid,
                        "open_album",
                        "",
                        "");
            }

            @Override
            public void onOpenAlbumComments(String albumUuid, String activityUuid) {

                // Albums that aren't loaded can't be opened
                if (DataHandler.getInstance().getAlbumModels().get(albumUuid) == null) {
                    Toast.makeText(Main_Activities_Fragment.this.getActivity(), R.string.generic_cant_find_album, Toast.LENGTH_SHORT).show();
                    return;
                }

                ((MainActivity)getActivity()).hideFab();

                FragmentTransaction transaction =
                        getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.enter_from_right, R.anim.exit_to_right, R.anim.exit_to_right);
                // Same flow as onOpenAlbum, but passes true as the second argument and logs
                // "open_album_comments".
                transaction.add(R.id.main_container, Collection_Fragment.newInstance(albumUuid, true, false, false));

                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();

                AnalyticsHandler.getInstance().logActivityCardInteraction(
                        activityUuid,
                        albumUuid,
                        "open_album_comments",
                        "",
                        "");
            }

            @Override
            public void onOpenRecordingComments(String recordingUuid) {

            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // Show the empty state if there are no activities
        if (listItems.size() == 0) {
            ((ImageView)mLayout.findViewById(R.id.empty_state_image)).setVisibility(View.VISIBLE);
            ((TextView)mLayout.findViewById(R.id.empty_state_text)).setVisibility(View.VISIBLE);
        }

        // When the playback control is already visible, bottom padding equals its height so the
        // last card can scroll above it; otherwise the padding from the layout is kept until a
        // visibility event arrives.
        if (((MainActivity)getActivity()).isPlaybackControlVisible()) {
            mRecyclerView.setPadding(
                    DataHandler.getInstance().dpToPx(8),
                    DataHandler.getInstance().dpToPx(16),
                    DataHandler.getInstance().dpToPx(8),
                    (int)getContext().getResources().getDimension(R.dimen.bottom_playback_component_height)
            );
        }

        // Dark mode is read from static DataHandler fields at view creation only, so a change
        // takes effect the next time the view is created.
        if (DataHandler.IS_DARK_MODE) {
            switchToDarkMode();
        }

        return mLayout;
    }

    /**
     * The title always turns white in dark mode, but the background changes only for the three
     * known variants; any other DARK_MODE_VARIANT keeps the layout's default background.
     */
    private void switchToDarkMode() {
        TextView titleTextView = (TextView)mLayout.findViewById(R.id.title);
        titleTextView.setTextColor(Color.parseColor("#ffffff"));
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
    }

    /**
     * Copies the activity map's values into a list so they can be sorted without touching
     * DataHandler's map. Models with equal timestamps end up in the reverse of their sorted order
     * after the reverse step.
     */
    private List<ActivitiesListItem_Model> generateListItems() {
        List<ActivitiesListItem_Model> listItems = new ArrayList<ActivitiesListItem_Model>();

        ArrayList<Activity_Model> activityModels = new ArrayList<Activity_Model>(DataHandler.getInstance().getActivityModels().values());

        // Sort in ascending order first so that when
        // we reverse, activities are newest first
        Collections.sort(activityModels, new Comparator<Activity_Model>() {
            @Override
            public int compare(Activity_Model lhs, Activity_Model rhs) {
                return DateTimeComparator.getInstance().compare(lhs.createdTimestamp.toDate(), rhs.createdTimestamp.toDate());
            }
        });
        Collections.reverse(activityModels);

        // Counts every model, including ones the switch skips, so the first argument is the
        // model's index in the sorted list, not the item's position in listItems.
        int i = 0;

        for (Activity_Model model : activityModels) {
            // Age is measured against a fresh current time per model, in milliseconds, and turned
            // into a phrase by generateDateString.
            long activityAgeInMilis = new Date().getTime() - model.createdTimestamp.toDate().getTime();

            // The second argument is the adapter's view type for the item
            switch (model.activityType) {
                case "recording_shared":
                    // Several activity types share a view type: the collection, shared_album and
                    // sa variants of joined, recordings-added and comment activities map to 8, 9
                    // and 7 respectively.
                    listItems.add(new ActivitiesListItem_Model(i, 3, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "recording_commented":
                    listItems.add(new ActivitiesListItem_Model(i, 5, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "collection_shared":
                    listItems.add(new ActivitiesListItem_Model(i, 6, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "collection_commented":
                    listItems.add(new ActivitiesListItem_Model(i, 7, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "collection_joined":
                    listItems.add(new ActivitiesListItem_Model(i, 8, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "collection_recordings_added":
                    listItems.add(new ActivitiesListItem_Model(i, 9, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "shared_album_recordings_added":
                    listItems.add(new ActivitiesListItem_Model(i, 9, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "shared_album_user_joined":
                    listItems.add(new ActivitiesListItem_Model(i, 8, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "shared_album_comment_created":
                    listItems.add(new ActivitiesListItem_Model(i, 7, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "sa_invited":
                    listItems.add(new ActivitiesListItem_Model(i, 8, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "sa_recording_added":
                    listItems.add(new ActivitiesListItem_Model(i, 9, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "sa_user_joined":
                    listItems.add(new ActivitiesListItem_Model(i, 8, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                case "sa_comments":
                    listItems.add(new ActivitiesListItem_Model(i, 7, model.uuid, generateDateString(activityAgeInMilis)));
                    break;
                // Unknown activity types produce no item but still advance i.
                default:
                    break;
            }

            i++;
        }

        return listItems;
    }

    /**
     * Integer division truncates, so 119999 ms gives 1 minute. For example 5400000 ms is 90
     * minutes, which is under 1440, and 90 / 60 gives "1 hour ago"; 4320 minutes gives 4320 / 1440
     * = 3, "3 days ago". A negative age from a future timestamp falls under 1 minute and reads
     * "less than a minute ago".
     */
    private String generateDateString(long ageInMilis) {
        long ageInMins = ageInMilis / 1000 / 60;

        if (ageInMins < 1) {
            return "less than a minute ago";
        } else if (ageInMins < 60) {
            // ageInMins is already a whole number, so Math.floor leaves it unchanged; the same
            // holds for the hour and day branches.
            int mins = (int)Math.floor(ageInMins);
            return mins == 1 ? "1 minute ago" : mins + " minutes ago";
        } else if (ageInMins < 1440) {
            int hours = (int)Math.floor(ageInMins / 60);
            return hours == 1 ? "1 hour ago" : hours + " hours ago";
        } else if (ageInMins < 10080) {
            int days = (int)Math.floor(ageInMins / 1440);
            // A single day reads "yesterday" instead of "1 day ago"; 10080 minutes is seven days
            // of 1440, so anything from a week on gets the last phrase.
            return days == 1 ? "yesterday" : days + " days ago";
        } else {
            return "more than a week ago";
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register for events
        EventBus.getDefault().register(this);

        // If the browser is not connected yet, onConnected runs later through the
        // Event_MediaControllerConnected subscription, which the register call above makes
        // possible.
        if (mMediaFragmentListener.getMediaBrowser().isConnected()) {
            onConnected();
        }
    }

    /**
     * Undoes onStart and onConnected: leaves the event bus, drops the media subscription and
     * removes the controller callback so no redraws reach a stopped fragment.
     */
    @Override
    public void onStop() {
        // Unregister for events
        EventBus.getDefault().unregister(this);

        super.onStop();
        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
        // The unsubscribe needs a connected browser and a known id; mMediaId is null if
        // onConnected never ran.
        if (mediaBrowser != null && mediaBrowser.isConnected() && mMediaId != null) {
            mediaBrowser.unsubscribe(mMediaId);
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback);
        }
    }

    /**
     * Moves the app bar vertically by the given amount.
     */
    @Override
    public void setAppBarTranslationY(float yTranslation) {
        this.mAppBarLayout.setTranslationY(yTranslation);
    }

    /*
    Events
     */
    @Subscribe
    public void onBottomPlaybackControlVisibilityChanged(Event_BottomPlaybackControlVisibilityChanged event) {
        // Hidden control gives a 16dp bottom padding matching the top; visible control gives a
        // bottom padding equal to the control's height so the last card is not covered.
        if (!event.isVisible()) {
            mRecyclerView.setPadding(
                    DataHandler.getInstance().dpToPx(8),
                    DataHandler.getInstance().dpToPx(16),
                    DataHandler.getInstance().dpToPx(8),
                    DataHandler.getInstance().dpToPx(16)
            );
        } else {
            mRecyclerView.setPadding(
                    DataHandler.getInstance().dpToPx(8),
                    DataHandler.getInstance().dpToPx(16),
                    DataHandler.getInstance().dpToPx(8),
                    (int)getContext().getResources().getDimension(R.dimen.bottom_playback_component_height)
            );
        }
    }

    @Subscribe
    public void onMediaControllerConnected(Event_MediaControllerConnected event) {
        // Lets setup happen when the browser connects after onStart has already run.
        this.onConnected();
    }

    /**
     * Returns null both when no arguments exist and when the key is absent.
     */
    public String getMediaId() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(ARG_MEDIA_ID);
        }
        return null;
    }

    /**
     * Replaces the whole arguments bundle with one holding only the media id; Android rejects
     * setArguments once the fragment's state has been saved, so call this before adding the
     * fragment.
     */
    public void setMediaId(String mediaId) {
        Bundle args = new Bundle(1);
        args.putString(ARG_MEDIA_ID, mediaId);
        setArguments(args);
    }

    /**
     * Skips setup when the fragment is detached, since getActivity and the browser may no longer
     * be usable.
     */
    public void onConnected() {
        if (isDetached()) {
            return;
        }
        mMediaId = getMediaId();
        if (mMediaId == null) {
            mMediaId = mMediaFragmentListener.getMediaBrowser().getRoot();
        }
        // Unsubscribing first means a repeated call, from onStart and then from the connect event,
        // leaves one subscription for the id rather than stacking them.
        mMediaFragmentListener.getMediaBrowser().unsubscribe(mMediaId);
        mMediaFragmentListener.getMediaBrowser().subscribe(mMediaId, mSubscriptionCallback);

        // Add MediaController callback so we can redraw the list when metadata changes:
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // getMediaController returns null when the activity has no controller set yet, in which
        // case no redraw callback is registered.
        if (controller != null) {
            controller.registerCallback(mMediaControllerCallback);
        }
    }
}
