/*
 * Shows the user's own recordings as a list of rows fed by a MediaBrowser subscription and merged
 * with the recording models that DataHandler keeps sorted. onStart registers with EventBus and,
 * once the browser is connected, onConnected subscribes to a media id. That id comes from the
 * fragment arguments or else the browser root. onChildrenLoaded stores the children and builds
 * flat row models, with an optional onboarding card and date headers. It then creates the adapter
 * or swaps its items. EventBus events for deletion, updates, sync and the bottom playback bar
 * refresh rows or padding, and onStop undoes the registrations.
 */
package com.brisanex.audiorecorder.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestionImpl;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.CardOnboardingActivity;
import com.brisanex.audiorecorder.activities.EditRecordingActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.activities.ReferralActivity;
import com.brisanex.audiorecorder.activities.SubscriptionActivity;
import com.brisanex.audiorecorder.activities.SubscriptionOfferActivity;
import com.brisanex.audiorecorder.activities.SyncLimitActivity;
import com.brisanex.audiorecorder.adapters.RecordingsListAdapter;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.OnboardingHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.datalayer.SyncHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.events.Event_BottomPlaybackControlVisibilityChanged;
import com.brisanex.audiorecorder.events.Event_MediaControllerConnected;
import com.brisanex.audiorecorder.events.Event_RecordingDeleted;
import com.brisanex.audiorecorder.events.Event_RecordingStarredUpdate;
import com.brisanex.audiorecorder.events.Event_RecordingUpdated;
import com.brisanex.audiorecorder.events.Event_SearchStarted;
import com.brisanex.audiorecorder.events.Event_SyncCompleted;
import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.brisanex.audiorecorder.models.RecordingListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.playback.MediaFragmentListener;
import com.brisanex.audiorecorder.receivers.ShareBroadcastReceiver;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Row clicks go through the host's MediaFragmentListener or through the DataHandler, ShareHandler,
 * SyncHandler and OnboardingHandler singletons. Search is only forwarded as an EventBus event.
 */
public class Main_OwnRecordings_Fragment extends BrisanexFragment {
  /**
   * Bundle key shared by setMediaId and getMediaId; onConnected reads it on every call.
   */
  private static final String ARG_MEDIA_ID = "media_id";

  /**
   * Assigned in onAttach by casting the host context, so a host that does not implement the
   * listener fails there with a ClassCastException.
   */
  private MediaFragmentListener mMediaFragmentListener;
  /**
   * Stays null until the first load that yields at least one row model, and is reused after that.
   * Every handler checks it for null because events can arrive before any load.
   */
  private RecordingsListAdapter mAdapter;

  /**
   * Remembers the id that onConnected subscribed to, so onStop can unsubscribe the same id.
   */
  private String mMediaId;

  private RecyclerView mRecyclerView;
  private TextView mEmptyStateText;
  private ImageView mSearchButton;
  private View mFloatingSearchViewBg;
  private FloatingSearchView mFloatingSearchView;
  private CoordinatorLayout mLayout;
  private AppBarLayout mAppBarLayout;

  /**
   * Latest children from the subscription, and null before the first load. onRecordingDeleted
   * prunes it in place, and generateRecordingsListItemModels iterates it to pair recordings with
   * media items.
   */
  private List<MediaBrowserCompat.MediaItem> mMediaItems;

  public Main_OwnRecordings_Fragment() {
  }

  /**
   * Sets no media id, so onConnected falls back to the browser root unless setMediaId is called
   * first.
   */
  public static Main_OwnRecordings_Fragment newInstance() {
    return new Main_OwnRecordings_Fragment();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Activities containing this fragment must implement its callbacks.
    mMediaFragmentListener = (MediaFragmentListener) context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // attachToRoot is false because the fragment machinery adds the returned view to the container
    // itself.
    mLayout = (CoordinatorLayout)inflater.inflate(R.layout.fragment_main_recordings, container, false);
    mAppBarLayout = mLayout.findViewById(R.id.appbar);

    mEmptyStateText = mLayout.findViewById(R.id.empty_state_text);

    mRecyclerView = mLayout.findViewById(R.id.recycler_view);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    mRecyclerView.setLayoutManager(mLayoutManager);

    boolean isPlaybackControlVisible;
    // Casts the host to MainActivity. If the bottom playback control is already showing, the
    // bottom padding is set to its height so the last rows can scroll clear of it. Later changes
    // come through onBottomPlaybackControlVisibilityChanged.
    isPlaybackControlVisible = ((MainActivity)getActivity()).isPlaybackControlVisible();
    if (isPlaybackControlVisible) {
      mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
    }

    mSearchButton = mLayout.findViewById(R.id.search_button);
    // Reverses the hidden state set in initFloatingSearch. It hides the app bar and moves the
    // search view and its background back to translation 0 with a 1 ms animation, which is
    // effectively immediate, and then focuses the query field.
    mSearchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mAppBarLayout.setVisibility(View.INVISIBLE);
        mFloatingSearchViewBg.animate().translationY(0).setDuration(1);
        mFloatingSearchView.animate().translationY(0).setDuration(1);
        mFloatingSearchView.setSearchFocused(true);
      }
    });

    // switchToDarkMode uses mSearchButton and mAppBarLayout, so it must run after both are
    // assigned above.
    if (DataHandler.IS_DARK_MODE) {
      switchToDarkMode();
    }

    initFloatingSearch(mLayout);

    return mLayout;
  }

  private void initFloatingSearch(CoordinatorLayout mLayout) {
    mFloatingSearchViewBg = mLayout.findViewById(R.id.floating_search_view_bg);
    mFloatingSearchView = mLayout.findViewById(R.id.floating_search_view);

    // The search view and its background start moved 220 pixels up, out of sight. onFocusCleared
    // restores this same offset, and the search button resets it to 0, so the two -220 values must
    // stay equal.
    mFloatingSearchViewBg.animate().translationY(-220).setDuration(1);
    mFloatingSearchView.animate().translationY(-220).setDuration(1);

    // Dismissing the keyboard leaves search open; search only closes when focus is cleared, which
    // runs the listener below.
    mFloatingSearchView.setCloseSearchOnKeyboardDismiss(false);

    mFloatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
      @Override
      public void onFocusCleared() {
        Log.d("SEARCH", "ON FOCUS CLEARED");
        // On losing focus the app bar returns, the search view hides again, and the query is
        // cleared so the next open starts empty.
        mAppBarLayout.setVisibility(View.VISIBLE);
        mFloatingSearchViewBg.animate().translationY(-220).setDuration(1);
        mFloatingSearchView.animate().translationY(-220).setDuration(1);
        mFloatingSearchView.clearQuery();

        //hide search view
      }

      @Override
      public void onFocus() {
      }
    });
    mFloatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
      @Override
      public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
        // Hides the soft keyboard using the window token of whichever view holds focus; with no
        // focused view there is nothing to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
          InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        Log.d("DEBUG","SEARCH SUGGESTION CLICKED " + ((SearchSuggestionImpl) searchSuggestion).getBody());
      }

      @Override
      public void onSearchAction(String s) {
        Log.d("SEARCH", "Search button clicked " + s);
        // The query is only posted as Event_SearchStarted; this fragment does no filtering itself
        // and leaves that to subscribers.
        EventBus.getDefault().post(new Event_SearchStarted(s));
      }
    });
  }

  /**
   * Only the variants "darkGray", "darkIndigo" and "black" are handled. Any other value leaves the
   * layout colours untouched even when dark mode is on. Each branch recolours the root, app bar,
   * title, search background, search field and search button.
   */
  private void switchToDarkMode() {
    if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
      mLayout.setBackgroundColor(Color.parseColor("#16191e"));
      mAppBarLayout.setBackgroundColor(Color.parseColor("#16191e"));
      TextView title = mLayout.findViewById(R.id.title);
      title.setTextColor(Color.parseColor("#ffffff"));
      View searchBg = mLayout.findViewById(R.id.floating_search_view_bg);
      searchBg.setBackgroundColor(Color.parseColor("#16191e"));

      FloatingSearchView floatingSearchView = mLayout.findViewById(R.id.floating_search_view);
      floatingSearchView.setBackgroundColor(Color.parseColor("#2e2f36"));
      floatingSearchView.setHintTextColor(Color.parseColor("#9f9fa8"));
      floatingSearchView.setClearBtnColor(Color.parseColor("#9f9fa8"));
      floatingSearchView.setQueryTextColor(Color.parseColor("#e6e6e6"));
      floatingSearchView.setLeftActionIconColor(Color.parseColor("#9f9fa8"));

      mSearchButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#e6e6e6")));
    } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
      mLayout.setBackgroundColor(Color.parseColor("#0a0018"));
      mAppBarLayout.setBackgroundColor(Color.parseColor("#0a0018"));
      TextView title = mLayout.findViewById(R.id.title);
      title.setTextColor(Color.parseColor("#ffffff"));
      View searchBg = mLayout.findViewById(R.id.floating_search_view_bg);
      searchBg.setBackgroundColor(Color.parseColor("#0a0018"));

      FloatingSearchView floatingSearchView = mLayout.findViewById(R.id.floating_search_view);
      floatingSearchView.setBackgroundColor(Color.parseColor("#221c31"));
      floatingSearchView.setHintTextColor(Color.parseColor("#9b98a7"));
      floatingSearchView.setClearBtnColor(Color.parseColor("#9b98a7"));
      floatingSearchView.setQueryTextColor(Color.parseColor("#9b98a7"));
      floatingSearchView.setLeftActionIconColor(Color.parseColor("#9b98a7"));

      mSearchButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#9b98a7")));
    } else if (DataHandler.DARK_MODE_VARIANT.equals("black")){
      mLayout.setBackgroundColor(Color.parseColor("#000000"));
      mAppBarLayout.setBackgroundColor(Color.parseColor("#000000"));
      TextView title = mLayout.findViewById(R.id.title);
      title.setTextColor(Color.parseColor("#ffffff"));
      View searchBg = mLayout.findViewById(R.id.floating_search_view_bg);
      searchBg.setBackgroundColor(Color.parseColor("#000000"));

      FloatingSearchView floatingSearchView = mLayout.findViewById(R.id.floating_search_view);
      floatingSearchView.setBackgroundColor(Color.parseColor("#221c31"));
      floatingSearchView.setHintTextColor(Color.parseColor("#9b98a7"));
      floatingSearchView.setClearBtnColor(Color.parseColor("#9b98a7"));
      floatingSearchView.setQueryTextColor(Color.parseColor("#9b98a7"));
      floatingSearchView.setLeftActionIconColor(Color.parseColor("#9b98a7"));

      mSearchButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#9b98a7")));
    }
  }

  /**
   * Lets the host shift the app bar vertically by setting its translation directly.
   */
  @Override
  public void setAppBarTranslationY(float newTranslationY) {
    mAppBarLayout.setTranslationY(newTranslationY);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Registered here and unregistered in onStop, so @Subscribe methods only receive events while
    // the fragment is started.
    EventBus.getDefault().register(this);

    MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
    // If the browser is already connected, the list is subscribed at once. Otherwise
    // Event_MediaControllerConnected calls onConnected later.
    if (mediaBrowser.isConnected()) {
      onConnected();
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    // Rebinds all rows on resume so they reflect changes made while the fragment was in the
    // background.
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onStop() {

    EventBus.getDefault().unregister(this);
    super.onStop();
    MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
    // Unsubscribes only when an id was actually subscribed and the browser can still accept the
    // call.
    if (mediaBrowser != null && mediaBrowser.isConnected() && mMediaId != null) {
      mediaBrowser.unsubscribe(mMediaId);
    }
    // Removes the callback registered in onConnected, so each start/stop cycle adds and removes it
    // once.
    MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
    if (controller != null) {
      controller.unregisterCallback(mMediaControllerCallback);
    }
  }

  // An event that clients can post with EventBus:
  @Subscribe
  public void onBottomPlaybackControlVisibilityChanged(Event_BottomPlaybackControlVisibilityChanged event) {
    // Top padding is 16dp in both cases. Bottom padding is a fixed 80dp when the control is hidden
    // and the control's dimension resource when it is shown.
    if (!event.isVisible()) {
      mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, DataHandler.getInstance().dpToPx(80));
    } else {
      mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
    }
  }

  @Subscribe
  public void onMediaControllerConnected(Event_MediaControllerConnected event) {
    onConnected();
  }

  /**
   * Returns null when no arguments were set or the key is absent, which makes onConnected use the
   * browser root.
   */
  public String getMediaId() {
    Bundle args = getArguments();
    if (args != null) {
      return args.getString(ARG_MEDIA_ID);
    }
    return null;
  }

  /**
   * Replaces any existing arguments with a new bundle that holds only the media id.
   */
  public void setMediaId(String mediaId) {
    Bundle args = new Bundle(1);
    args.putString(Main_OwnRecordings_Fragment.ARG_MEDIA_ID, mediaId);
    setArguments(args);
  }

  // Called when the MediaController is connected.
  public void onConnected() {
    // Skips the work when the fragment is detached, since the subscription callback would update
    // views that are no longer shown.
    if (isDetached()) {
      return;
    }
    mMediaId = getMediaId();
    if (mMediaId == null) {
      try {
        // MediaBrowserCompat.getRoot throws when the browser is not connected. The exception is
        // sent to Crashlytics and the method gives up without subscribing.
        mMediaId = mMediaFragmentListener.getMediaBrowser().getRoot();
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        return;
      }
    }
    // Unsubscribing first keeps repeated calls, such as from sync completion or a reconnect, from
    // stacking subscriptions. The subscribe call then delivers the current children to
    // onChildrenLoaded, which rebuilds the list.
    mMediaFragmentListener.getMediaBrowser().unsubscribe(mMediaId);
    mMediaFragmentListener.getMediaBrowser().subscribe(mMediaId, mSubscriptionCallback);

    // Add MediaController callback so we can redraw the list when metadata changes:
    MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
    if (controller != null) {
      controller.registerCallback(mMediaControllerCallback);
    }
  }

  @Subscribe
  public void onRecordingUpdated(Event_RecordingUpdated event) {
    // EventBus's default mode delivers on the poster's thread, so the adapter refresh is moved
    // onto the UI thread.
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
  public void onRecordingStarredUpdate(Event_RecordingStarredUpdate event) {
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
  public void onRecordingDeleted(Event_RecordingDeleted event) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // Removes every media item whose extracted id equals the deleted recording's id. Any
          // exception, for example from a null list before the first load, is recorded and the
          // code continues to the null-guarded rebuild below.
          Iterator<MediaBrowserCompat.MediaItem> iter = mMediaItems.iterator();
          while (iter.hasNext()) {
            MediaBrowserCompat.MediaItem mediaItem = iter.next();
            String mediaId = MediaIDHelper.extractMusicIDFromMediaID(mediaItem.getMediaId());
            if (mediaId.equals(event.getRecordingId())) {
              iter.remove();
            }
          }
        } catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The list is rebuilt on every deletion; the empty-state text shows once no item is left.
        if (mAdapter != null && mMediaItems != null) {
          mEmptyStateText.setVisibility(mMediaItems.isEmpty() ? View.VISIBLE : View.GONE);
          // The whole list is regenerated rather than one row removed, because a date header left
          // with no items must also disappear. Headers are only emitted next to a matched media
          // item.
          mAdapter.updateItems(generateRecordingsListItemModels());
          mAdapter.notifyDataSetChanged();
          Toast.makeText(getActivity(), R.string.generic_recording_was_deleted, Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  // Callback that ensures that we are showing the correct MediaItem metadata.
  private final MediaControllerCompat.Callback mMediaControllerCallback =
      new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
          super.onMetadataChanged(metadata);
          // Null metadata is ignored; any real change rebinds all rows so they show the current
          // track.
          if (metadata == null) {
            return;
          }
          Log.d("DEBUG", "Received metadata change to media " +
              metadata.getDescription().getMediaId());
          if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
          }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
          super.onPlaybackStateChanged(state);
          Log.d("DEBUG", "Received state change: " + state);
          // Every playback state change rebinds all rows so each row is drawn against the new
          // state.
          if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
          }
        }
      };

  private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
      new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId,
            List<MediaBrowserCompat.MediaItem> children) {

          // An empty result shows the empty-state text and clears mMediaItems and any existing
          // adapter.
          if (children.size() == 0) {
            mEmptyStateText.setVisibility(View.VISIBLE);
            // The empty list is still stored so later deletions and rebuilds iterate a valid list.
            // No onboarding card is shown in this branch because no row models are generated.
            mMediaItems = children;
            if (mAdapter != null) {
              mAdapter.updateItems(new ArrayList<>());
              mAdapter.notifyDataSetChanged();
            }
          } else {
            mMediaItems = children;

            // Each recording model is paired with a media item by uuid; see
            // generateRecordingsListItemModels.
            ArrayList<RecordingListItem_Model> itemModels = generateRecordingsListItemModels();

            // Date headers are added only with a matching media item, so without one only the
            // onboarding card counts toward this size.
            if (itemModels.size() > 0) {
              mEmptyStateText.setVisibility(View.GONE);
              // The first load with rows creates the adapter with its click handlers and attaches
              // it. Later loads only swap the items.
              if (mAdapter == null) {
                mAdapter = new RecordingsListAdapter(getActivity(), itemModels,
                    new RecordingsListAdapter.OnItemClickListener() {
                      @Override
                      public void onItemClick(MediaBrowserCompat.MediaItem mediaItem) {
                        // Forwards the full media id, not the extracted recording id, to the host.
                        mMediaFragmentListener.onMediaItemSelected(mediaItem.getMediaId(), null, false);
                      }

                      @Override
                      public void onItemEdit(MediaBrowserCompat.MediaItem mediaItem) {
                        mMediaFragmentListener.onRecordingEdit(mediaItem.getMediaId(), true);
                      }

                      @Override
                      public void onItemSendClick(String recordingId) {

                        // The recording id is stored in DataHandler before the chooser opens.
                        DataHandler.getInstance().setCurrentSharedRecordingModelId(recordingId);

                        Recording_Model recordingModel = DataHandler.getInstance().getRecordingModels().get(recordingId);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        File fileToBeShared = new File(recordingModel.localLocation);

                        // Only an existing local file is offered for sharing; a missing file shows
                        // a toast instead.
                        if (fileToBeShared.exists()) {

                          // The authority is the package name plus ".fileprovider".
                          // FileProvider.getUriForFile throws IllegalArgumentException if no
                          // provider with that authority is declared.
                          String authority = getContext().getPackageName() + ".fileprovider";
                          shareIntent.setType("audio/aac");
                          shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), authority, fileToBeShared));

                          shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sending recording: " + recordingModel.title);
                          shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey, please listen to my Brisanex recording of '" + recordingModel.title + "'. " + "Click on the attachment to listen.");


                          Intent broadcastIntent = new Intent(getContext(), ShareBroadcastReceiver.class);
                          broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                          // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                          // replaces its extras on each share. Its IntentSender makes the chooser
                          // notify ShareBroadcastReceiver of the chosen target.
                          PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                          // On API 23 and later the chooser reports back through the IntentSender,
                          // and Huawei devices additionally log the send and record the share at
                          // once. Older versions use the two-argument chooser and log and record
                          // the share immediately.
                          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

                            if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                              AnalyticsHandler.getInstance().logRecordingSentHelper(recordingModel, null);

                              DataHandler.getInstance().addOwnSharedRecording(recordingModel.uuid);
                            }

                            getContext().startActivity(Intent.createChooser(shareIntent, "Send Recording File", pendingIntent.getIntentSender()));
                          } else {
                            AnalyticsHandler.getInstance().logRecordingSentHelper(recordingModel, null);
                            DataHandler.getInstance().addOwnSharedRecording(recordingModel.uuid);
                            getContext().startActivity(Intent.createChooser(shareIntent, "Send Recording File"));
                          }
                        } else {
                          Toast.makeText(getContext(), "Can't send recording file", Toast.LENGTH_SHORT).show();
                        }
                      }

                      @Override
                      public void onItemShareClick(String recordingId) {
                        Recording_Model recordingModel = DataHandler.getInstance().getRecordingModels().get(recordingId);
                        ShareHandler.getInstance().startRecordingShare(getActivity(), recordingModel);

                      }

                      @Override
                      public void onItemCropClick(String recordingId) {
                        //STOP MEDIA PLAYBACK
                        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                        // Playback is stopped before the editor opens; this assumes the host
                        // already has a media controller.
                        controller.getTransportControls().stop();

                        Intent i = new Intent(getContext(), EditRecordingActivity.class);
                        i.putExtra("recordingId", recordingId);
                        getContext().startActivity(i);
                      }

                      @Override
                      public void onItemCloudSync(String recordingId) {
                        // Queues the recording for sync, passing zero for both numeric arguments.
                        SyncHandler.getInstance().addRecordingIdToSyncQueue(getContext(), recordingId, 0 , 0);
                      }

                      @Override
                      public void onOnboardingItemDismissClick(String cardId) {
                        if (mAdapter != null) {
                          // Bookkeeping depends on the card. A dismissed limited offer is flagged
                          // permanently, and holiday tip dismissals are counted. Every dismissal
                          // is then logged and counted as a general onboarding interaction.
                          if (cardId.equals("limited_offer")) {
                            PreferenceHandler.getInstance().updateIsLimitedTimeOfferDismissed(getContext(), true);
                          } else if (cardId.equals("holiday_card_tip")) {
                            PreferenceHandler.getInstance().incrementHolidayTipCardDismissCount(getContext());
                          }
                          AnalyticsHandler.getInstance().logOnboardingClicked(cardId, "dismiss", "onboarding_card");
                          OnboardingHandler.getInstance().onBoardingCardInteraction(getContext());
                          // Row 0 is removed because generateRecordingsListItemModels always
                          // places the card first. The notify runs only when the adapter reports a
                          // card was actually removed.
                          if (mAdapter.removeOnboardingCard()) {
                            mAdapter.notifyItemRemoved(0);
                          }
                        }
                      }

                      @Override
                      public void onOnboardingItemLearnMoreClick(String cardId) {
                        AnalyticsHandler.getInstance().logOnboardingClicked(cardId, "open", "onboarding_card");

                        // Routes by card id. Referral and sync-limit cards open their own screens;
                        // offer and limit cards open the offer screen or the plain subscription
                        // screen depending on UserInfoHandler.
                        if (cardId.equals("refer_a_friend")) {
                          Intent i = new Intent(getActivity(), ReferralActivity.class);
                          getActivity().startActivity(i);
                        } else if (cardId.equals("sync_limit_warning") || cardId.equals("sync_limit_error")) {
                          Intent i = new Intent(getActivity(), SyncLimitActivity.class);
                          getActivity().startActivity(i);
                        } else if (cardId.equals("limited_offer")) {
                          Intent i;
                          if (UserInfoHandler.getInstance().shouldShowSubscriptionOfferActivity()) {
                            i = new Intent(getActivity(), SubscriptionOfferActivity.class);
                          } else {
                            i = new Intent(getActivity(), SubscriptionActivity.class);
                          }
                          getActivity().startActivity(i);
                        } else if (cardId.equals("recording_count_limit") || cardId.equals("recording_length_limit")) {
                          Intent i;
                          if (UserInfoHandler.getInstance().shouldShowSubscriptionOfferActivity()) {
                            i = new Intent(getActivity(), SubscriptionOfferActivity.class);
                          } else {
                            i = new Intent(getActivity(), SubscriptionActivity.class);
                          }
                          getActivity().startActivity(i);
                        } else {
                          //Generic tip card
                          if (!cardId.equals("holiday_card_tip")) {
                            OnboardingHandler.getInstance().onBoardingCardInteraction(getContext());
                          }
                          Intent i = new Intent(getActivity(), CardOnboardingActivity.class);
                          i.putExtra("onboardingCard", cardId);
                          i.putExtra("initiating_place", "onboarding_card");
                          getActivity().startActivity(i);
                        }
                      }

                      @Override
                      public void onCreateOrAddToCollection(String recordingId) {
                        mMediaFragmentListener.onAddRecordingToCollection(recordingId);
                      }
                    });
                mRecyclerView.setAdapter(mAdapter);
              } else {
                mAdapter.updateItems(itemModels);
                mAdapter.notifyDataSetChanged();
              }
            } else {
              mEmptyStateText.setVisibility(View.VISIBLE);
            }
          }
        }

        @Override
        public void onError(String id) {

        }

      };

  /**
   * Builds a flat row list. Type 2 is the optional onboarding card, added first. Then each sorted
   * recording that has a media item adds a type 1 row, preceded by a type 0 date header when its
   * date string differs from the previous header. For example, matched recordings A and B on
   * "Today" and C on "Yesterday" give card, Today, A, B, Yesterday, C.
   */
  private ArrayList<RecordingListItem_Model> generateRecordingsListItemModels() {
    ArrayList<RecordingListItem_Model> itemModels = new ArrayList<>();

    String onboardingCardId = OnboardingHandler.getInstance().getNextOnboardingCard(getContext());
    // Logged before the emptiness check, so this analytics call runs on every rebuild whatever the
    // card id is.
    AnalyticsHandler.getInstance().logOnboardingCardDisplayed(onboardingCardId);
    if (!TextUtils.isEmpty(onboardingCardId)) {
      itemModels.add(new RecordingListItem_Model(2, null, null, onboardingCardId));
    }

    String lastUsedTitle = "";
    // A header is compared only with the previous header, so the same date appears twice if
    // recordings with equal date strings are not adjacent in the sorted order.
    for (Recording_Model recordingModel : DataHandler.getInstance().getSortedRecordingModels()) {
      //Try to find the media item
      for (MediaBrowserCompat.MediaItem mediaItem : mMediaItems) {
        // Matches when the media id contains the uuid as a substring. The break keeps only the
        // first matching media item, and recordings with no match produce no row.
        if (mediaItem.getMediaId().contains(recordingModel.uuid)) {
          if (!recordingModel.simplifiedDateString.equals(lastUsedTitle)) {
            //Use the date header
            lastUsedTitle = recordingModel.simplifiedDateString;
            // The header is added only once a matching media item is found.
            itemModels.add(new RecordingListItem_Model(0, null, lastUsedTitle, ""));
          }
          itemModels.add(new RecordingListItem_Model(1, mediaItem, null, ""));
          break;
        }
      }
    }
    return itemModels;
  }



  // An event that clients can post with EventBus:
  @Subscribe
  public void onLocalSyncCompleted(Event_SyncCompleted event) {
    // Re-subscribes on the UI thread so the list is rebuilt from fresh children after a local
    // sync.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        onConnected();
      }
    });

  }
}
