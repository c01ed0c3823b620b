/*
 * Renders one collection's detail screen as a mixed RecyclerView list whose rows are described by
 * CollectionDetailListItem_Model entries. Each entry supplies a numeric type that picks the layout
 * and holder, plus either a title or an id. On every bind the id is looked up in DataHandler's
 * shared maps: the album's recordings and latest comments, or the global shared-recording map. The
 * list items therefore carry only keys, and what a row shows is whatever DataHandler holds when it
 * is bound. A recording row's playback state is read from the activity's MediaControllerCompat at
 * bind time, and clicks are forwarded through OnItemClickListener, with action strings for the
 * view-all and add-comment rows.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.CollectionDetailListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter for showing list of recordings
 */

public class CollectionRecordingsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values match the PlaybackStateCompat state constants returned by
     * getPlaybackState().getState(), so the controller's result can be switched on directly; the
     * jump to 6 follows that numbering.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_STOPPED = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_BUFFERING = 6;

    /**
     * Row descriptors in display order; getItemViewType and getItemCount read this list, and the
     * bind position indexes straight into it.
     */
    private List<CollectionDetailListItem_Model> mCollectionListItemModels;
    /**
     * Key into DataHandler's album map and album-locale-state map, used by both recording rows and
     * comment rows.
     */
    private String mAlbumId;
    private LayoutInflater mInflater;
    private OnItemClickListener mListener;
    private Activity mContext;
    /**
     * Read once in the constructor, so toggling the preference has no effect on this adapter's
     * rows until a new adapter is built.
     */
    private boolean mShowDebugInfo;
    /**
     * Pattern that includes the year, used for comments from a year other than the current one;
     * mSimpleFormatter drops the year.
     */
    private DateTimeFormatter mFormatter;
    private DateTimeFormatter mSimpleFormatter;

    /**
     * Placeholder avatar for comments, for the own-user avatar when loading fails and for owner
     * avatars in shared collections; the constructor swaps in the gray variant in dark mode.
     */
    private int mDefaultAccountRes = R.drawable.ic_account_circle_purple_24dp;

    /**
     * The debug preference and the dark-mode flag are both read here once, so they stay fixed for
     * the lifetime of this adapter.
     */
    public CollectionRecordingsListAdapter(Activity context, List<CollectionDetailListItem_Model> collectionListItemModels, String albumId, OnItemClickListener listener) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mCollectionListItemModels = collectionListItemModels;
        this.mAlbumId = albumId;
        this.mListener = listener;
        mShowDebugInfo = PreferenceHandler.getInstance().showDebugInfo(mContext);
        mFormatter = DateTimeFormat.forPattern("d MMM YYYY, HH:mm");
        mSimpleFormatter = DateTimeFormat.forPattern("d MMM, HH:mm");

        if (DataHandler.IS_DARK_MODE)
            mDefaultAccountRes = R.drawable.ic_account_circle_gray_24dp;
    }

    /**
     * Only swaps the list reference and does not notify the adapter, so the caller must issue a
     * notify call afterwards for the RecyclerView to pick up new counts and positions.
     */
    public void updateListItems(List<CollectionDetailListItem_Model> collectionListItemModels) {
        mCollectionListItemModels = collectionListItemModels;
    }

    /**
     * Returns STATE_NONE unless MediaIDHelper reports this media id as the playing item. Only then
     * is the activity's media controller asked for its state, so rows for every other recording
     * bind as idle even while something else plays.
     */
    private static int getStateFromController(Activity context, String mediaId) {
        int pbState = STATE_NONE;
        if (MediaIDHelper.isMediaItemPlaying(context, mediaId)) {
            pbState = MediaControllerCompat.getMediaController(context).getPlaybackState().getState();
        }
        return pbState;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the descriptor's getType(). Types 1 and 2 share the recording layout and
        // holder, and types 3 and 4 share SingleLineViewHolder with different layouts, so
        // onBindViewHolder must cast by the same numbers.
        switch (viewType) {
            case 0: // date
                View viewDate = mInflater.inflate(R.layout.list_item_recording_group_date, parent, false);
                return new DateViewHolder(viewDate);
            case 1: // recording
            case 2: // shared recording
                View view = mInflater.inflate(R.layout.list_item_collection_recording, parent, false);
                return new ItemViewHolder(view);
            case 4: // title
                View viewTitle = mInflater.inflate(R.layout.list_item_title, parent, false);
                return new SingleLineViewHolder(viewTitle);
            case 5: // comment
                View commentView = mInflater.inflate(R.layout.list_item_comment, parent, false);
                return new CommentViewHolder(commentView);
            case 6: // add comment
                View addCommentView = mInflater.inflate(R.layout.list_item_add_comment, parent, false);
                return new AddCommentViewHolder(addCommentView);
            case 7: // add sounds
                View addSoundsView = mInflater.inflate(R.layout.list_item_add_sounds, parent, false);
                return new AddSoundsViewHolder(addSoundsView);
            case 3: // view all
                View viewSingle = mInflater.inflate(R.layout.list_item_view_all, parent, false);
                return new SingleLineViewHolder(viewSingle);
            default:
                return new ItemViewHolder(null);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type, which came from the same descriptor in
        // getItemViewType, so each cast below matches the holder built in onCreateViewHolder.
        if (holder.getItemViewType() == 0) {
            ((DateViewHolder) holder).mTitle.setText(mCollectionListItemModels.get(position).getTitle());
        } else if (holder.getItemViewType() == 4) {
            ((SingleLineViewHolder) holder).mTitle.setText(mCollectionListItemModels.get(position).getTitle());
        } else if (holder.getItemViewType() == 7) {
            ((AddSoundsViewHolder) holder).mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAddSounds();
                }
            });
        } else if (holder.getItemViewType() == 3) {
            final SingleLineViewHolder vh = (SingleLineViewHolder) holder;
            vh.mTitle.setText(mCollectionListItemModels.get(position).getTitle());

            vh.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is chosen from the displayed title text. A title ending in sounds
                    // asks to show all recordings. The exact text Show recent sounds only ends in
                    // only, so it skips the first test and asks to hide them. Any other text is
                    // taken as the comments link.
                    if (vh.mTitle.getText().toString().endsWith("sounds")) {
                        mListener.onViewAllClicked("show_recordings");
                    } else if (vh.mTitle.getText().toString().equals("Show recent sounds only")) {
                        mListener.onViewAllClicked("hide_recordings");
                    } else {
                        mListener.onViewAllClicked("show_comments");
                    }
                }
            });

        } else if (holder.getItemViewType() == 5) {
            CommentViewHolder vh = (CommentViewHolder) holder;
            // The descriptor id is the key into the album's latestComments map; an unknown id
            // yields null and the bind stops early.
            Comment_Model model = DataHandler.getInstance().getAlbumModels().get(mAlbumId).latestComments.get(mCollectionListItemModels.get(position).getId());

            if (model == null) {
                return;
            }

            // When the avatar URL is empty, any Picasso load still pending for this recycled
            // ImageView is cancelled before the placeholder is set, so a late load from an earlier
            // row cannot replace it.
            if (!TextUtils.isEmpty(model.userAvatar)) {
                Picasso.with(mContext).load(model.userAvatar).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(vh.mUserAvatar);
            } else {
                Picasso.with(mContext).cancelRequest(vh.mUserAvatar);
                vh.mUserAvatar.setImageResource(mDefaultAccountRes);
            }

            // Comments dated in the current calendar year show only day, month and time; older
            // ones add the year via mFormatter.
            DateTime dt = new DateTime(model.timestamp.toDate());
            if (dt.year().get() == Calendar.getInstance().get(Calendar.YEAR)) {
                vh.mDate.setText(dt.toString(mSimpleFormatter));
            } else {
                vh.mDate.setText(dt.toString(mFormatter));
            }

            vh.mComment.setText(model.text);
        } else if (holder.getItemViewType() == 6) {
            final AddCommentViewHolder vh = (AddCommentViewHolder) holder;
            vh.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add-comment row reuses the view-all callback with its own action string
                    // instead of a dedicated listener method.
                    mListener.onViewAllClicked("add_comment");
                }
            });

            // The current user's photo is loaded only when a URL exists, and a failed load falls
            // back to the default account icon.
            if (!TextUtils.isEmpty(DataHandler.getInstance().getUserModel().photoUrl)) {
                Picasso.with(mContext)
                        .load(DataHandler.getInstance().getUserModel().photoUrl)
                        .transform(new CropCircleTransformation())
                        .error(mDefaultAccountRes)
                        .into(vh.mUserAvatar);
            }

        } else {
            if (holder.getItemViewType() == 2) {
                final ItemViewHolder vh = (ItemViewHolder) holder;

                // Shared recording rows resolve their id against DataHandler's global
                // shared-recording map rather than the album's recordings; a missing entry ends
                // the bind early.
                final SharedRecording_Model sharedRecordingModel = DataHandler.getInstance().getSharedRecordingModels().get(mCollectionListItemModels.get(position).getId());

                if (sharedRecordingModel == null) {
                    return;
                }

                vh.mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click passes a media id built from the recording uuid, the same form
                        // that getStateFromController checks.
                        mListener.onItemClick(MediaIDHelper.generateMediaIDFromRecordingId(sharedRecordingModel.uuid));
                    }
                });

                vh.mTitle.setText(sharedRecordingModel.title);
                // duration is in milliseconds and integer division drops the remainder: 125900 ms
                // becomes 125 s and displays as 02:05.
                vh.mLength.setText(DateUtils.formatElapsedTime(sharedRecordingModel.duration / 1000));

                // An empty ownerId is treated the same as the current user's uId and labelled as
                // from me. Other owners show their name, or the description line is hidden when
                // the name is empty.
                if (sharedRecordingModel.ownerId.equals(DataHandler.getInstance().getUserModel().uId) || sharedRecordingModel.ownerId.equals("")) {
                    // Shared by me
                    vh.mDescription.setVisibility(View.VISIBLE);
                    vh.mDescription.setText(R.string.generic_from_me);
                } else {
                    if (TextUtils.isEmpty(sharedRecordingModel.ownerName)) {
                        vh.mDescription.setVisibility(View.GONE);
                    } else {
                        vh.mDescription.setVisibility(View.VISIBLE);
                        vh.mDescription.setText(mContext.getString(R.string.generic_from, sharedRecordingModel.ownerName));
                    }
                }
            } else if (holder.getItemViewType() == 1) {
                // Recording rows read from the album keyed by mAlbumId, which must be present in
                // getAlbumModels for the lookups below.
                Album_Model album = DataHandler.getInstance().getAlbumModels().get(mAlbumId);
                final ItemViewHolder vh = (ItemViewHolder) holder;

                // Recording descriptors key into the album's albumRecordings map; a null result
                // ends the bind early.
                final Recording_Model recordingModel = album.albumRecordings.get(mCollectionListItemModels.get(position).getId());

                if (recordingModel == null) {
                    return;
                }

                // Reset first because holders are recycled. The indicator becomes visible only
                // when the album's local state has a recordingIds list lacking this uuid, and the
                // buffering, playing and paused cases below hide it again.
                vh.mUpdateIndicator.setVisibility(View.GONE);
                if (DataHandler.getInstance().getAlbumLocaleStateModels().get(mAlbumId) != null) {
                    // Mark recordings not yet known in the local album state as new
                    if (DataHandler.getInstance().getAlbumLocaleStateModels().get(mAlbumId).recordingIds != null &&
                            !DataHandler.getInstance().getAlbumLocaleStateModels().get(mAlbumId).recordingIds.contains(recordingModel.uuid)) {
                        vh.mUpdateIndicator.setVisibility(View.VISIBLE);
                    }
                }

                int currentItemState = getStateFromController(mContext, MediaIDHelper.generateMediaIDFromRecordingId(recordingModel.uuid));

                // Private collections hide the owner avatar and pad the description by 8 dp
                // instead. Shared collections show each recording owner's circular avatar in
                // mCloudSyncState, or the placeholder when no avatar URL is set.
                if (!album.isSharedCollection) {
                    vh.mCloudSyncState.setVisibility(View.GONE);
                    vh.mDescription.setPaddingRelative(DataHandler.getInstance().dpToPx(8), 0, 0, 0);
                } else {
                    vh.mCloudSyncState.setVisibility(View.VISIBLE);
                    vh.mDescription.setPaddingRelative(0, 0, 0, 0);

                    if (!TextUtils.isEmpty(recordingModel.ownerAvatar)) {
                        Picasso.with(mContext).load(recordingModel.ownerAvatar).transform(new CropCircleTransformation()).into(vh.mCloudSyncState);
                    } else {
                        Picasso.with(mContext).cancelRequest(vh.mCloudSyncState);
                        vh.mCloudSyncState.setImageResource(mDefaultAccountRes);
                    }
                }

                vh.mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(MediaIDHelper.generateMediaIDFromRecordingId(recordingModel.uuid));
                    }
                });

                // Dp subtracted from the display width to cap the title: 96 while buffering,
                // playing or paused, 60 when idle, and 32 for demo recordings whatever the state.
                // With a display width of 1080 px and dpToPx(60) returning 180, an idle title is
                // capped at 900 px.
                int widthDecrementInDPs = 96;
                switch (currentItemState) {
                    case STATE_BUFFERING:
                        vh.mUpdateIndicator.setVisibility(View.GONE);
                        vh.mBufferingProgressBar.setVisibility(View.VISIBLE);
                        vh.mPlaybackStateImage.setVisibility(View.INVISIBLE);
                        break;
                    case STATE_PLAYING:
                        vh.mUpdateIndicator.setVisibility(View.GONE);
                        vh.mBufferingProgressBar.setVisibility(View.GONE);
                        vh.mPlaybackStateImage.setVisibility(View.VISIBLE);
                        // A fresh AnimationDrawable is fetched and started on each bind, so the
                        // playing row's equalizer icon animates.
                        AnimationDrawable animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.ic_equalizer_white_anim_36dp);
                        vh.mPlaybackStateImage.setImageDrawable(animationDrawable);
                        animationDrawable.start();
                        break;
                    case STATE_PAUSED:
                        vh.mUpdateIndicator.setVisibility(View.GONE);
                        vh.mBufferingProgressBar.setVisibility(View.GONE);
                        vh.mPlaybackStateImage.setVisibility(View.VISIBLE);
                        vh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                        break;
                    // Idle rows keep the update indicator as decided above and hide both playback
                    // views. The image is still reset to the play arrow, so a recycled holder does
                    // not keep the equalizer animation.
                    case STATE_NONE:
                    case STATE_STOPPED:
                        widthDecrementInDPs = 60;
                        vh.mBufferingProgressBar.setVisibility(View.GONE);
                        vh.mPlaybackStateImage.setVisibility(View.GONE);
                        vh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                        break;
                }

                if (recordingModel.isDemoRecording) widthDecrementInDPs = 32;

                vh.mTitle.setMaxWidth(DataHandler.getDisplayWidth() - DataHandler.getInstance().dpToPx(widthDecrementInDPs));
                vh.mTitle.setText(recordingModel.title);

                vh.mLength.setText(DateUtils.formatElapsedTime(recordingModel.duration / 1000));

                // Own recordings show shared by me in shared collections and the place otherwise;
                // other owners show their name. Any exception here, such as a null ownerId making
                // equals throw, falls back to the place text.
                try {
                    if (recordingModel.ownerId.equals(DataHandler.getInstance().getUserId())) {
                        if (album.isSharedCollection) {
                            vh.mDescription.setText(R.string.generic_shared_by_me);
                        } else {
                            vh.mDescription.setText(recordingModel.place);
                        }
                    } else {

                        vh.mDescription.setText(mContext.getString(R.string.generic_from, recordingModel.ownerName));
                    }
                } catch (Exception e) {
                    vh.mDescription.setText(recordingModel.place);
                }


                // The options menu is offered only for recordings that also exist in the user's
                // own recording map. INVISIBLE rather than GONE keeps the row layout unchanged.
                if (DataHandler.getInstance().getRecordingModels().get(recordingModel.uuid) == null) {
                    vh.mMoreOptions.setVisibility(View.INVISIBLE);
                } else {
                    vh.mMoreOptions.setVisibility(View.VISIBLE);
                    vh.mMoreOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popupMenu = DarkModeHelper.getPopupMenu(mContext, vh.mMoreOptions);
                            popupMenu.getMenuInflater().inflate(R.menu.collection_recording_options, popupMenu.getMenu());

                            popupMenu.show();
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == R.id.remove_from_collection) {
                                        // Only the remove item triggers a callback, yet returning
                                        // true marks every click as consumed.
                                        mListener.onItemRemoveClick(recordingModel.uuid);
                                    }
                                    return true;
                                }
                            });
                        }
                    });
                }

                // Debug text appears for non-demo recordings when the debug preference was on at
                // construction. A syncState code outside 0 to 4 leaves the sync label line empty.
                if (!recordingModel.isDemoRecording && mShowDebugInfo) {
                    vh.mDebugInfo.setVisibility(View.VISIBLE);

                    String infoStr = "";

                    String syncState = "";
                    switch (recordingModel.syncState) {
                        case 0:
                            syncState = "Sync not started";
                            break;
                        case 1:
                            syncState = "Sync started";
                            break;
                        case 2:
                            syncState = "Sync finished";
                            break;
                        case 4:
                            syncState = "Storage error";
                            break;
                        case 3:
                            syncState = "Firestore error";
                            break;
                    }

                    // Three flags go on the first line, then the sync label, the download location
                    // and the share link, each on its own line.
                    infoStr += recordingModel.isDemoRecording + " " + recordingModel.isSyncedToFirestore + " " +
                            recordingModel.isUploadedToStorage + "\n" + syncState + "\n" + "DownloadUrl: " + recordingModel.downloadLocation + "\n" +
                            "DynamicLink: " + recordingModel.shareLink;

                    vh.mDebugInfo.setText(infoStr);

                } else {
                    vh.mDebugInfo.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The descriptor's type drives both onCreateViewHolder and onBindViewHolder; values
        // outside 0 to 7 reach the default branch of the former.
        return mCollectionListItemModels.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mCollectionListItemModels.size();
    }

    /**
     * Holder for both recording and shared recording rows. Dark-mode colours are applied once at
     * creation, so a mode change only reaches holders created afterwards.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private View mUpdateIndicator;
        private ProgressBar mBufferingProgressBar;
        private ImageView mPlaybackStateImage;
        private TextView mTitle;
        private TextView mDescription;
        private TextView mDebugInfo;
        private ImageView mCloudSyncState;
        private ImageView mMoreOptions;
        private TextView mLength;

        private ItemViewHolder(View itemView) {
            super(itemView);
            mLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            mUpdateIndicator = itemView.findViewById(R.id.update_indicator);
            mBufferingProgressBar = (ProgressBar) itemView.findViewById(R.id.buffering_progressbar);
            mPlaybackStateImage = (ImageView) itemView.findViewById(R.id.playback_state_iv);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mDebugInfo = (TextView) itemView.findViewById(R.id.debug_info);
            mCloudSyncState = (ImageView) itemView.findViewById(R.id.cloud_sync_state);
            mMoreOptions = (ImageView) itemView.findViewById(R.id.more_options);
            mLength = (TextView) itemView.findViewById(R.id.length);

            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mMoreOptions.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            }
        }
    }

    /**
     * Used for both the title row and the view-all row; only the view-all binding attaches a click
     * listener to mLayout.
     */
    private static class SingleLineViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private TextView mTitle;

        private SingleLineViewHolder(View itemView) {
            super(itemView);
            mLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            mTitle = (TextView) itemView.findViewById(R.id.title);

            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#3d63ff"));
            }
        }
    }

    /**
     * Group header row showing the descriptor's title text.
     */
    private static class DateViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private TextView mTitle;

        private DateViewHolder(View itemView) {
            super(itemView);
            mLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#e6e6e6"));
            }
        }
    }

    /**
     * Comment rows find their root under R.id.layout, unlike recording rows, which use
     * item_layout.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private ImageView mUserAvatar;
        private TextView mComment;
        private TextView mDate;

        private CommentViewHolder(View itemView) {
            super(itemView);
            mLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
            mUserAvatar = (ImageView) itemView.findViewById(R.id.user_avatar);
            mComment = (TextView) itemView.findViewById(R.id.comment);
            mDate = (TextView) itemView.findViewById(R.id.date);

            if (DataHandler.IS_DARK_MODE) {
                mComment.setTextColor(Color.parseColor("#ffffff"));
                mDate.setTextColor(Color.parseColor("#7f838b"));
            }
        }
    }

    /**
     * Gets no dark-mode styling; its avatar view is found by the own_user_avatar id.
     */
    private static class AddCommentViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private ImageView mUserAvatar;

        private AddCommentViewHolder(View itemView) {
            super(itemView);
            mLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
            mUserAvatar = (ImageView) itemView.findViewById(R.id.own_user_avatar);
        }
    }

    /**
     * Row that fires onAddSounds when tapped; in dark mode its title and icon are recoloured at
     * creation.
     */
    private static class AddSoundsViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private TextView mTitle;
        private ImageView mIcon;

        private AddSoundsViewHolder(View itemView) {
            super(itemView);
            mLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);

            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#3d63ff"));
                mIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            }
        }
    }

    /**
     * Callbacks the hosting screen implements. onViewAllClicked receives one of show_recordings,
     * hide_recordings, show_comments or add_comment. onItemClick receives a media id built from a
     * recording uuid, and onItemRemoveClick receives the raw uuid.
     */
    public interface OnItemClickListener {
        void onViewAllClicked(String action);
        void onItemClick(String mediaIDFromRecordingId);
        void onItemRemoveClick(String recordingId);
        void onAddSounds();
    }
}
