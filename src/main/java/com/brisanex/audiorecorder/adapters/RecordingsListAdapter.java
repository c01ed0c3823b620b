/*
 * Feeds a RecyclerView with one flat list of mixed rows (date headers, recording rows and an
 * onboarding card), where each row model's type (0, 1 or 2) picks the layout and holder.
 * getItemViewType reads that type, onCreateViewHolder inflates the matching holder, which applies
 * dark-mode colors once from DataHandler's static flags, and onBindViewHolder fills it. Recording
 * rows fetch their full Recording_Model from DataHandler by the id inside the media id and ask the
 * activity's media controller for playback state when that item is the active one. Row taps and
 * popup-menu choices go to the OnItemClickListener, except starring, which is toggled here through
 * SmartCollectionHandler, and deletion, which opens a dialog. The row list is held by reference,
 * so updateItems and removeOnboardingCard act on the caller's list.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.OnboardingHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.SmartCollectionHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.fragments.dialogs.DeleteRecordingDialogFragment;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.brisanex.audiorecorder.models.RecordingListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class RecordingsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These codes match the PlaybackStateCompat state values returned by
     * getPlaybackState().getState(), so the controller's state can be compared against them
     * directly in the bind switch.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_STOPPED = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_BUFFERING = 6;

    /**
     * Kept as an Activity rather than a plain Context because the media controller lookup, the
     * popup menu and the delete dialog's fragment manager all need the activity.
     */
    private Activity mContext;

    /**
     * Not copied: it is the same list the caller passed in or gave to updateItems, and
     * removeOnboardingCard edits it in place.
     */
    private List<RecordingListItem_Model> mRecordingListItemModels;

    private LayoutInflater mInflater;

    private OnItemClickListener mListener;

    private boolean mOnboardingDisplayed = false;

    /**
     * Read once from preferences in the constructor, so changing the preference only affects
     * adapters created afterwards.
     */
    private boolean mShowDebugInfo;

    /**
     * Callbacks for row actions; recording actions pass the recording uuid, except onItemClick and
     * onItemEdit which get the MediaItem, and the onboarding actions pass the card's onboarding id
     * from the row model.
     */
    public interface OnItemClickListener {
        void onItemClick(MediaBrowserCompat.MediaItem item);

        void onItemCloudSync(String Uuid);

        void onItemEdit(MediaBrowserCompat.MediaItem item);

        void onItemShareClick(String Uuid);

        void onItemSendClick(String Uuid);

        void onItemCropClick(String Uuid);

        void onCreateOrAddToCollection(String recordingUuid);

        void onOnboardingItemDismissClick(String onboardingId);

        void onOnboardingItemLearnMoreClick(String onboardingId);
    }

    public RecordingsListAdapter(Activity context, List<RecordingListItem_Model> recordingListItemModels, OnItemClickListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mRecordingListItemModels = recordingListItemModels;

        // listener
        mListener = listener;

        mShowDebugInfo = PreferenceHandler.getInstance().showDebugInfo(mContext);
    }

    /**
     * Returns STATE_NONE for every row except the one MediaIDHelper reports as the current playing
     * item; only for that row is the live state read from the activity's MediaControllerCompat, so
     * at most the active row shows a playback indicator.
     */
    private static int getStateFromController(Activity activity, MediaBrowserCompat.MediaItem mediaItem) {
        int state = STATE_NONE;
        if (MediaIDHelper.isMediaItemPlaying(activity,
                mediaItem.getMediaId())) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
            state = controller.getPlaybackState().getState();
        }
        return state;
    }

    /**
     * Only swaps the list reference; the RecyclerView is not notified here.
     */
    public void updateItems(List<RecordingListItem_Model> items){
        mRecordingListItemModels = items;
    }

    /**
     * Only index 0 is checked, so an onboarding card is removed only when it is the first row; an
     * empty list or a first row of another type returns false and leaves the list unchanged. The
     * boolean lets the caller tell whether a row was actually removed.
     */
    public boolean removeOnboardingCard() {
        if(mRecordingListItemModels.size() > 0){
            // type 2 is the onboarding card
            if(mRecordingListItemModels.get(0).getType() == 2){
                mRecordingListItemModels.remove(0);
                return true;
            }
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        View view;
        // 0: date title, 1: recording item, 2: onboarding card
        switch (viewType) {
            case 0:
                view = mInflater.inflate(R.layout.list_item_recording_group_date, parent, false);
                viewHolder = new TitleViewHolder(view);
                break;
            case 1:
                view = mInflater.inflate(R.layout.list_item_own_recording, parent, false);
                viewHolder = new ItemViewHolder(view);
                break;
            case 2:
                view = mInflater.inflate(R.layout.list_item_onboarding_card, parent, false);
                viewHolder = new OnboardingViewHolder(view);
                break;
            default:
                viewHolder = new ItemViewHolder(null);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Branches on the holder's view type, which was set from the same row type in
        // onCreateViewHolder, so each cast below matches the holder built for that type.
        if (holder.getItemViewType() == 0) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.mTitle.setText(mRecordingListItemModels.get(position).getDate());

        } else if (holder.getItemViewType() == 2) {
            OnboardingViewHolder onboardingViewHolder = (OnboardingViewHolder) holder;

            // Colors follow the card id currently held by OnboardingHandler, not the row model.
            // Each branch sets both title and button colors, because a recycled holder would
            // otherwise keep the warning or error color from an earlier card.
            if (OnboardingHandler.getInstance().onboardingCardId.equals("sync_limit_warning")) {
                onboardingViewHolder.mTitle.setTextColor(Color.parseColor("#e79507"));
                onboardingViewHolder.mLearnMore.setTextColor(Color.parseColor("#e79507"));

            } else if (OnboardingHandler.getInstance().onboardingCardId.equals("sync_limit_error")) {
                onboardingViewHolder.mTitle.setTextColor(Color.parseColor("#e72206"));
                onboardingViewHolder.mLearnMore.setTextColor(Color.parseColor("#e72206"));

            } else if (OnboardingHandler.getInstance().onboardingCardId.equals("recording_count_limit")) {
                // For the recording-count card the error color applies only once the own
                // recordings count reaches the subscription limit; below it the card gets the
                // normal theme colors like any other card.
                if (DataHandler.getInstance().getOwnRecordingsCount() >= UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_COUNT) {
                    onboardingViewHolder.mTitle.setTextColor(Color.parseColor("#e72206"));
                    onboardingViewHolder.mLearnMore.setTextColor(Color.parseColor("#e72206"));
                } else if (DataHandler.IS_DARK_MODE) {
                    onboardingViewHolder.mTitle.setTextColor(Color.parseColor("#ffffff"));
                    // mLearnMoreColors is the button's color list captured when the holder was
                    // built, so this restores the default instead of a color left by a warning
                    // card.
                    onboardingViewHolder.mLearnMore.setTextColor(onboardingViewHolder.mLearnMoreColors);
                } else {
                    onboardingViewHolder.mTitle.setTextColor(Color.parseColor("#000000"));
                    onboardingViewHolder.mLearnMore.setTextColor(onboardingViewHolder.mLearnMoreColors);
                }

            } else if (DataHandler.IS_DARK_MODE) {
                onboardingViewHolder.mTitle.setTextColor(Color.parseColor("#ffffff"));
                onboardingViewHolder.mLearnMore.setTextColor(onboardingViewHolder.mLearnMoreColors);

            } else {
                onboardingViewHolder.mTitle.setTextColor(Color.parseColor("#000000"));
                onboardingViewHolder.mLearnMore.setTextColor(onboardingViewHolder.mLearnMoreColors);
            }

            // Title and description also come from the OnboardingHandler singleton; the row model
            // only supplies the onboarding id used by the button callbacks.
            onboardingViewHolder.mTitle.setText(OnboardingHandler.getInstance().onboardingCardTitle);
            onboardingViewHolder.mDescription.setText(OnboardingHandler.getInstance().onboardingCardDescription);
            onboardingViewHolder.mDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row model is fetched at click time using the position captured at bind
                    // time.
                    mListener.onOnboardingItemDismissClick(mRecordingListItemModels.get(position).getOnboardingId());
                }
            });
            onboardingViewHolder.mLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onOnboardingItemLearnMoreClick(mRecordingListItemModels.get(position).getOnboardingId());
                }
            });

        } else if (holder.getItemViewType() == 1) {
            final ItemViewHolder ivh = (ItemViewHolder) holder;
            final MediaBrowserCompat.MediaItem mediaItem = mRecordingListItemModels.get(position).getMediaItem();
            // The media id is reduced to the recording id by MediaIDHelper, and that id selects
            // the full Recording_Model from DataHandler; the row model itself only holds the
            // MediaItem.
            final Recording_Model recordingModel = DataHandler.getInstance().getRecordingModels().get(MediaIDHelper.extractMusicIDFromMediaID(mediaItem.getMediaId()));

            // With no recording model, this logs, clears the reused row and skips the rest.
            if (recordingModel == null) {
                Log.e("DEBUG", "RecordingModel is null " + mediaItem.getMediaId() + " " + mediaItem.getDescription().getTitle());
                ivh.mLayout.setOnClickListener(null);
                ivh.mMoreOptions.setOnClickListener(null);
                ivh.mMoreOptions.setVisibility(View.INVISIBLE);
                ivh.mTitle.setText(mediaItem.getDescription().getTitle());
                ivh.mDescription.setText("");
                ivh.mLength.setText("");
                ivh.mStar.setVisibility(View.GONE);
                ivh.mCloudSyncState.setVisibility(View.GONE);
                ivh.mPlaybackStateImage.setVisibility(View.GONE);
                ivh.mBufferingProgressBar.setVisibility(View.GONE);
                ivh.mDebugInfo.setVisibility(View.GONE);
                return;
            }

            // Only the row of the active media item gets a real state; all others get STATE_NONE
            // and take the idle branch of the switch below.
            int state = getStateFromController(mContext, mediaItem);

            // Demo recordings have no sync icon, so the description gets 8 dp start padding in its
            // place; other rows reset padding to 0 because the holder may have been used by a demo
            // row before.
            if (recordingModel.isDemoRecording) {
                ivh.mCloudSyncState.setVisibility(View.GONE);
                ivh.mDescription.setPaddingRelative(DataHandler.getInstance().dpToPx(8), 0, 0, 0);
            } else {
                ivh.mCloudSyncState.setVisibility(View.VISIBLE);
                ivh.mDescription.setPaddingRelative(0, 0, 0, 0);

                // Sync states map to icons: 0 cloud off, 1 uploading, 2 done, 3 and 4 red error
                // icon, 5 queued, 6 downloading. A value outside 0 to 6 leaves whatever icon the
                // recycled view last showed.
                switch (recordingModel.syncState) {
                    case 0:
                        ivh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_off_black_24dp));
                        ivh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                    case 1:
                        ivh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_upload_black_24dp));
                        ivh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                    case 2:
                        ivh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_done_black_24dp));
                        ivh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                    case 3:
                    case 4:
                        ivh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_off_red_24dp));
                        ivh.mCloudSyncState.setColorFilter(mContext.getResources().getColor(R.color.red));
                        break;
                    case 5:
                        ivh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_queue_black_24dp));
                        ivh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                    case 6:
                        ivh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_download_black_24dp));
                        ivh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                }

                // The cloud-sync onboarding tip is anchored only to the row at adapter position 2,
                // and only while OnboardingHandler's flag is set; it points at this row's sync
                // icon and options button.
                if(OnboardingHandler.getInstance().showCloudSyncOnboarding && position == 2 && !recordingModel.isDemoRecording){
                    OnboardingHandler.getInstance().showCloudSyncOnboarding(mContext, ivh.mCloudSyncState, ivh.mMoreOptions);
                }
            }

            ivh.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(mediaItem);
                }
            });

            // maxWidth is the space in dp kept free beside the title: 96 when a playback indicator
            // shows, 60 when idle, 32 for demo rows, which also lack the sync icon and options
            // button. For example, with a 1080 px display and dpToPx(60) giving 180 px, an idle
            // row's title may be at most 900 px wide.
            int maxWidth = 96;
            // States not listed here leave the indicator views as the recycled holder last had
            // them.
            switch (state) {
                case STATE_NONE:
                case STATE_STOPPED:
                    maxWidth = 60;
                    ivh.mBufferingProgressBar.setVisibility(View.GONE);
                    ivh.mPlaybackStateImage.setVisibility(View.GONE);
                    // The icon is reset even though it is hidden, so a later paused state on this
                    // holder starts from the play arrow rather than a leftover animation.
                    ivh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                    break;
                case STATE_PAUSED:
                    ivh.mBufferingProgressBar.setVisibility(View.GONE);
                    ivh.mPlaybackStateImage.setVisibility(View.VISIBLE);
                    ivh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                    break;
                case STATE_PLAYING:
                    ivh.mBufferingProgressBar.setVisibility(View.GONE);
                    ivh.mPlaybackStateImage.setVisibility(View.VISIBLE);
                    // A fresh animated equalizer drawable is loaded and started on every bind of
                    // the playing row.
                    AnimationDrawable animation
                            = (AnimationDrawable) ContextCompat
                            .getDrawable(mContext,
                                    R.drawable.ic_equalizer_white_anim_36dp);
                    ivh.mPlaybackStateImage.setImageDrawable(animation);
                    animation.start();
                    break;
                case STATE_BUFFERING:
                    ivh.mBufferingProgressBar.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the image's space so the spinner can take
                    // its place without shifting the row.
                    ivh.mPlaybackStateImage.setVisibility(View.INVISIBLE);
                    break;
            }

            if ((recordingModel.isDemoRecording)) {
                maxWidth = 32;
            }

            ivh.mTitle.setMaxWidth(DataHandler.getDisplayWidth() - DataHandler.getInstance().dpToPx(maxWidth));

            ivh.mTitle.setText(recordingModel.title);

            ivh.mDescription.setText(recordingModel.simplifiedHourString + " \u2022 " + recordingModel.place);

            // Duration is stored in milliseconds; dividing by 1000 gives whole seconds for
            // formatElapsedTime. For example 125000 ms becomes 125 s and shows as 02:05.
            ivh.mLength.setText(DateUtils.formatElapsedTime(recordingModel.duration / 1000));

            // The starred flag is kept by SmartCollectionHandler, not in the recording model, so
            // it is looked up by uuid on each bind.
            if (SmartCollectionHandler.getInstance().isRecordingStarred(recordingModel.uuid)) {
                ivh.mStar.setVisibility(View.VISIBLE);
            } else {
                ivh.mStar.setVisibility(View.GONE);
            }

            if (!(recordingModel.isDemoRecording)) {
                ivh.mMoreOptions.setVisibility(View.VISIBLE);
                ivh.mMoreOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The menu is built on every click, so it reflects sign-in, sync state and
                        // starred status at the moment of the tap, not at bind time.
                        final PopupMenu pm = DarkModeHelper.getPopupMenu(mContext, ivh.mMoreOptions);

                        if (DataHandler.getInstance().isUserSignedIn()) {
                            // A fully synced recording (state 2) gets the signed-in menu; states 5
                            // or 6, or no local file path, get the cloud-only menu; every other
                            // signed-in case gets the menu that includes syncing.
                            if (recordingModel.syncState == 2) {
                                pm.getMenuInflater().inflate(R.menu.own_recording_options_signed_in, pm.getMenu());
                                if (SmartCollectionHandler.getInstance().isRecordingStarred(recordingModel.uuid)) {
                                    // The star entry's index differs by menu (2 here and in the
                                    // sync menu, 1 in the cloud-only one), so these indices must
                                    // follow the item order in each menu resource.
                                    pm.getMenu().getItem(2).setTitle("Unstar Recording");
                                }

                            } else if (recordingModel.syncState == 6
                                    || recordingModel.syncState == 5
                                    || (TextUtils.isEmpty(recordingModel.localLocation))) {

                                pm.getMenuInflater().inflate(R.menu.own_recording_options_signed_in_cloud_only, pm.getMenu());
                                if (SmartCollectionHandler.getInstance().isRecordingStarred(recordingModel.uuid)) {
                                    pm.getMenu().getItem(1).setTitle("Unstar Recording");
                                }

                            } else {
                                pm.getMenuInflater().inflate(R.menu.own_recording_options_signed_in_with_sync, pm.getMenu());
                                if (SmartCollectionHandler.getInstance().isRecordingStarred(recordingModel.uuid)) {
                                    pm.getMenu().getItem(2).setTitle("Unstar Recording");
                                }
                            }
                        } else {
                            // Signed-out users get one of two menus depending only on whether a
                            // local file path exists; their star entry title is never changed.
                            if (TextUtils.isEmpty(recordingModel.localLocation)) {
                                pm.getMenuInflater().inflate(R.menu.own_recording_options_not_signed_in_cloud_only, pm.getMenu());
                            } else {
                                pm.getMenuInflater().inflate(R.menu.own_recording_options_not_signed_in, pm.getMenu());
                            }
                        }

                        pm.show();

                        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Most choices are forwarded to the listener by recording uuid;
                                // starring is toggled here and confirmed with a toast, and delete
                                // opens DeleteRecordingDialogFragment through the activity's
                                // fragment manager.
                                switch (item.getItemId()) {
                                    case R.id.action_crop:
                                        mListener.onItemCropClick(recordingModel.uuid);

                                        break;
                                    case R.id.action_create_add_to_collection:
                                        mListener.onCreateOrAddToCollection(recordingModel.uuid);

                                        break;
                                    case R.id.action_edit:
                                        mListener.onItemEdit(mediaItem);

                                        break;
                                    case R.id.action_share:
                                        mListener.onItemShareClick(recordingModel.uuid);

                                        break;
                                    case R.id.action_star_recording:
                                        // Reads the current starred state at click time, so the
                                        // toggle follows any change made since the menu was built.
                                        if (SmartCollectionHandler.getInstance().isRecordingStarred(recordingModel.uuid)) {
                                            SmartCollectionHandler.getInstance().updateStarredRecordings(recordingModel.uuid, false);

                                            Toast.makeText(mContext,
                                                    R.string.generic_removed_from_starred_recordings,
                                                    Toast.LENGTH_SHORT).show();

                                        } else {
                                            SmartCollectionHandler.getInstance().updateStarredRecordings(recordingModel.uuid, true);

                                            Toast.makeText(mContext,
                                                    R.string.generic_added_to_starred_recordings,
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        break;
                                    case R.id.action_cloud_sync:
                                        mListener.onItemCloudSync(recordingModel.uuid);

                                        break;
                                    case R.id.action_delete:
                                        DeleteRecordingDialogFragment.newInstance(recordingModel.uuid).show(mContext.getFragmentManager(), "dialog");
                                        break;
                                }
                                // Returns true for every item, including ids not handled above, so
                                // the click is always treated as consumed.
                                return true;
                            }
                        });
                    }
                });
            } else {
                // INVISIBLE keeps the button's space, which matches the reduced title width set
                // for demo rows.
                ivh.mMoreOptions.setVisibility(View.INVISIBLE);
            }

            // Stays empty for states without a label here (5 and 6), so their debug text shows a
            // blank line for the state.
            String recordingSyncState = "";

            // Debug details appear only for non-demo recordings when the debug preference was on
            // at adapter creation; otherwise the view is hidden so a recycled row drops old debug
            // text.
            if (!(recordingModel.isDemoRecording) && mShowDebugInfo) {
                ivh.mDebugInfo.setVisibility(View.VISIBLE);
                switch (recordingModel.syncState) {
                    case 4:
                        recordingSyncState = "Storage error";
                        break;
                    case 3:
                        recordingSyncState = "Firestore error";
                        break;
                    case 0:
                        recordingSyncState = "Sync not started";
                        break;
                    case 2:
                        recordingSyncState = "Sync finished";
                        break;
                    case 1:
                        recordingSyncState = "Sync started";
                        break;
                }

                ivh.mDebugInfo.setText(
                        recordingModel.isDemoRecording + " " +
                                recordingModel.isSyncedToFirestore + " " +
                                recordingModel.isUploadedToStorage +
                                "\n" + recordingSyncState +
                                "\nRecordingId: " + recordingModel.uuid +
                                "\nDownloadUrl: " + recordingModel.downloadLocation +
                                "\nDynamicLink: " + recordingModel.shareLink);
            } else {
                ivh.mDebugInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The row model's type drives both holder creation and binding, so every row type must be 0, 1
     * or 2.
     */
    @Override
    public int getItemViewType(int position) {
        return mRecordingListItemModels.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mRecordingListItemModels.size();
    }

    /**
     * Holder for date header rows; its dark-mode color is set once here, so a theme change only
     * shows on newly created holders.
     */
    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        private TitleViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.title);

            // All three dark variants use the same title color; other variants and light mode keep
            // the layout's own color.
            if (DataHandler.IS_DARK_MODE) {
                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                    mTitle.setTextColor(Color.parseColor("#e6e6e6"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                    mTitle.setTextColor(Color.parseColor("#e6e6e6"));
                } else if(DataHandler.DARK_MODE_VARIANT.equals("black")) {
                    mTitle.setTextColor(Color.parseColor("#e6e6e6"));
                }
            }
        }
    }

    /**
     * Holder for recording rows; it caches every child view so binding does no lookups, and sets
     * dark-mode colors per variant once at creation.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private ProgressBar mBufferingProgressBar;
        private ImageView mPlaybackStateImage;
        private ImageView mStar;
        private TextView mTitle;
        private TextView mDescription;
        private TextView mLength;
        private TextView mDebugInfo;
        private ImageView mCloudSyncState;
        private ImageView mMoreOptions;

        private ItemViewHolder(View itemView) {
            super(itemView);
            mLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            mBufferingProgressBar = (ProgressBar) itemView.findViewById(R.id.buffering_progressbar);
            mPlaybackStateImage = (ImageView) itemView.findViewById(R.id.playback_state_iv);
            mStar = (ImageView) itemView.findViewById(R.id.star);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mLength = (TextView) itemView.findViewById(R.id.length);
            mDebugInfo = (TextView) itemView.findViewById(R.id.debug_info);
            mCloudSyncState = (ImageView) itemView.findViewById(R.id.cloud_sync_state);
            mMoreOptions = (ImageView) itemView.findViewById(R.id.more_options);

            // Only the listed variants change colors; any other variant name keeps the layout
            // defaults even with dark mode on.
            if (DataHandler.IS_DARK_MODE) {
                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                    mTitle.setTextColor(Color.parseColor("#ffffff"));
                    mDescription.setTextColor(Color.parseColor("#7f838b"));
                    mLength.setTextColor(Color.parseColor("#7f838b"));
                    mMoreOptions.setImageTintList(ColorStateList.valueOf(Color.parseColor("#7f838b")));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                    mTitle.setTextColor(Color.parseColor("#ffffff"));
                    mDescription.setTextColor(Color.parseColor("#7f838a"));
                    mLength.setTextColor(Color.parseColor("#7f838a"));
                    mMoreOptions.setImageTintList(ColorStateList.valueOf(Color.parseColor("#7f838a")));
                } else if(DataHandler.DARK_MODE_VARIANT.equals("black")) {
                    mTitle.setTextColor(Color.parseColor("#ffffff"));
                    mDescription.setTextColor(Color.parseColor("#7f838a"));
                    mLength.setTextColor(Color.parseColor("#7f838a"));
                    mMoreOptions.setImageTintList(ColorStateList.valueOf(Color.parseColor("#7f838a")));
                }
            }
        }
    }

    /**
     * Holder for the onboarding card; besides the views it stores the button's default text colors
     * for onBindViewHolder to restore.
     */
    private static class OnboardingViewHolder extends RecyclerView.ViewHolder {
        private MaterialCardView mLayout;
        private TextView mTitle;
        private TextView mDescription;
        private Button mDismiss;
        private Button mLearnMore;
        private ColorStateList mLearnMoreColors;

        private OnboardingViewHolder(View itemView) {
            super(itemView);
            mLayout = (MaterialCardView) itemView.findViewById(R.id.layout);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mDismiss = (Button) itemView.findViewById(R.id.button_dismiss);
            mLearnMore = (Button) itemView.findViewById(R.id.button_learn_more);

            // Dark mode adds a 1 dp stroke and fixed text colors, then picks the card background
            // by variant; unlisted variants keep the layout's background.
            if (DataHandler.IS_DARK_MODE) {
                mLayout.setStrokeWidth(DataHandler.getInstance().dpToPx(1));
                mLayout.setStrokeColor(Color.parseColor("#454545"));
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mDescription.setTextColor(Color.parseColor("#e3e2e2"));
                mLearnMore.setTextColor(Color.parseColor("#6e6eda"));

                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                    mLayout.setBackgroundColor(Color.parseColor("#1d1f25"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                    mLayout.setBackgroundColor(Color.parseColor("#1e162d"));
                } else if(DataHandler.DARK_MODE_VARIANT.equals("black")) {
                    mLayout.setBackgroundColor(Color.parseColor("#1d1f25"));
                }
            }
            // Captured after the dark-mode override, so in dark mode the restored default is the
            // dark-mode color rather than the layout's.
            mLearnMoreColors = mLearnMore.getTextColors();
        }
    }
}
