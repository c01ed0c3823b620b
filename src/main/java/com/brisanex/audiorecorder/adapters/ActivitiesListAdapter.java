/*
 * Feeds a RecyclerView of activity-feed cards, choosing a layout and view holder from each list
 * item's integer type and filling it from the activity, shared recording and album models held by
 * the DataHandler singleton. Each ActivitiesListItem_Model supplies the type, the id used to look
 * up its Activity_Model, a date string and a preview-playing flag that the adapter both reads and
 * flips. Tapping a card goes through animateLayout, which keeps at most one card expanded by
 * storing its position and asking RecyclerView to rebind the old and new rows. Binding a card as
 * collapsed stops any preview it was playing. Preview playback goes through the Activity's
 * MediaControllerCompat and MainActivity.onMediaItemSelected, while open buttons pass album and
 * recording ids to the OnItemClickListener given at construction.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.components.Component_ActivityCard_Comment_Item;
import com.brisanex.audiorecorder.components.Component_ActivityCard_More_Item;
import com.brisanex.audiorecorder.datalayer.ActivitiesHandler;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.helpers.CropCircleTransformationWithBorder;
import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.brisanex.audiorecorder.models.ActivitiesListItem_Model;
import com.brisanex.audiorecorder.models.ActivityFiltersListItem_Model;
import com.brisanex.audiorecorder.models.Activity_Model;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ActivitiesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as the Context for inflating, Picasso and string lookups, and also cast to MainActivity
     * when a recording is opened or previewed, so the adapter needs to be built with a
     * MainActivity for those clicks to work.
     */
    private Activity mContext;
    private RecyclerView mRecyclerView;
    private LayoutInflater mInflater;
    /**
     * Backing list shared by reference with the caller; positions, view types and item ids are all
     * read straight from it, and the preview-playing flags on its items are changed in place.
     */
    private List<ActivitiesListItem_Model> mActivitiesListItemModels;

    /**
     * Position of the single expanded card, or -1 when every card is collapsed. Each bind compares
     * its own position against this value to decide whether the actions area is shown.
     */
    private int mExpandedPosition = -1;
    /**
     * Fallback image handed to Picasso's error() when an avatar fails to load; swapped for the
     * gray variant in the constructor when dark mode is on.
     */
    private int mDefaultAccountRes = R.drawable.ic_account_circle_purple_24dp;

    private OnItemClickListener mListener;

    /**
     * Callbacks through which the open buttons leave the feed: album ids and activity types go to
     * the album callbacks, and shared-recording ids go to the recording comments callback.
     */
    public interface OnItemClickListener {
        void onOpenAlbum(String albumId, String type);
        void onOpenAlbumComments(String albumId, String type);
        void onOpenRecordingComments(String sharedRecordingId);
    }

    // Indicates the state we are in based on the music player state.
    private static final int STATE_NONE = 0;
    private static final int STATE_STOPPED = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_BUFFERING = 6;

    public ActivitiesListAdapter(Activity context, RecyclerView recyclerView, List<ActivitiesListItem_Model> activitiesListItemModels, OnItemClickListener listener) {
        mContext = context;
        mRecyclerView = recyclerView;
        mInflater = LayoutInflater.from(context);
        mActivitiesListItemModels = activitiesListItemModels;
        mListener = listener;

        // Dark mode is read once here, so the fallback avatar chosen for this adapter does not
        // follow a later change of DataHandler.IS_DARK_MODE until a new adapter is built.
        if (DataHandler.IS_DARK_MODE) {
            mDefaultAccountRes = R.drawable.ic_account_circle_gray_24dp;
        }
    }

    /**
     * Only replaces the list reference; no change notification is sent here, so the rows are
     * redrawn from the new list only when a notify call follows.
     */
    public void updateListItems(List<ActivitiesListItem_Model> activitiesListItemModels) {
        mActivitiesListItemModels = activitiesListItemModels;
    }

    /**
     * Holder for the simple liked-style card; onCreateViewHolder also uses it for the group date
     * row, so its lookups run against whichever layout was inflated.
     */
    private static class Card_RecordingLiked_ViewHolder extends RecyclerView.ViewHolder {
        private CardView mLayout;
        private ImageView mIcon;
        private TextView mTitle;
        private TextView mDescription;
        private RelativeLayout mActionsLayout;

        private Card_RecordingLiked_ViewHolder(View itemView) {
            super(itemView);
            mLayout = (CardView) itemView.findViewById(R.id.card_layout);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mActionsLayout = (RelativeLayout) itemView.findViewById(R.id.actions_layout);

            // Theme colors are applied once when the holder is created, not on each bind, so a
            // recycled holder keeps the colors of the mode that was active when it was made. A
            // DARK_MODE_VARIANT other than the three names tested leaves the card background from
            // the layout.
            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mDescription.setTextColor(Color.parseColor("#7f838b"));

                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                    mLayout.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                    mLayout.setCardBackgroundColor(Color.parseColor("#1e162d"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                    mLayout.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                }
            }
        }
    }

    /**
     * Holder for a shared-recording card, which adds a small inline player (title, date, place,
     * play button and buffering spinner) and an open button to the common card views.
     */
    private static class Card_RecordingShared_ViewHolder extends RecyclerView.ViewHolder {
        private CardView mLayout;
        private ImageView mIcon;
        private TextView mTitle;
        private TextView mDescription;
        private RelativeLayout mActionsLayout;
        private RelativeLayout mSmallPlayer;
        private TextView mRecordingTitle;
        private TextView mRecordingDate;
        private TextView mRecordingDescription;
        private ProgressBar mBufferingProgressBar;
        private FloatingActionButton mPlayButton;
        private Button mOpenButton;

        private Card_RecordingShared_ViewHolder(View itemView) {
            super(itemView);
            mLayout = (CardView) itemView.findViewById(R.id.card_layout);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mActionsLayout = (RelativeLayout) itemView.findViewById(R.id.actions_layout);
            mSmallPlayer = (RelativeLayout) itemView.findViewById(R.id.small_player);
            mRecordingTitle = (TextView) itemView.findViewById(R.id.recording_title);
            mRecordingDate = (TextView) itemView.findViewById(R.id.recording_date);
            mRecordingDescription = (TextView) itemView.findViewById(R.id.recording_description);
            mBufferingProgressBar = (ProgressBar) itemView.findViewById(R.id.buffering_progressbar);
            mPlayButton = (FloatingActionButton) itemView.findViewById(R.id.play);
            mOpenButton = (Button) itemView.findViewById(R.id.button_open);

            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mDescription.setTextColor(Color.parseColor("#7f838b"));

                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                    mLayout.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                    mLayout.setCardBackgroundColor(Color.parseColor("#1e162d"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                    mLayout.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                }
            }
        }
    }

    /**
     * Holder for the listened card; unlike the other card holders it applies no dark-mode colors
     * in its constructor.
     */
    private static class Card_RecordingListened_ViewHolder extends RecyclerView.ViewHolder {
        private CardView mLayout;
        private ImageView mIcon;
        private TextView mTitle;
        private TextView mDescription;
        private RelativeLayout mActionsLayout;

        private Card_RecordingListened_ViewHolder(View itemView) {
            super(itemView);
            mLayout = (CardView) itemView.findViewById(R.id.card_layout);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mActionsLayout = (RelativeLayout) itemView.findViewById(R.id.actions_layout);
        }
    }

    /**
     * Holder for comment cards (types 5 and 7). It carries one, two and three slot avatar views
     * for contributors, a container that is refilled with comment rows on each bind, and the input
     * row used to post a new comment.
     */
    private static class Card_RecordingCommented_ViewHolder extends RecyclerView.ViewHolder {
        private CardView mLayout;
        private ImageView mIcon;
        private ImageView mDoubleIcon_1;
        private ImageView mDoubleIcon_2;
        private ImageView mTripleIcon_1;
        private ImageView mTripleIcon_2;
        private ImageView mTripleIcon_3;
        private TextView mTitle;
        private TextView mDescription;
        private RelativeLayout mActionsLayout;
        private LinearLayout mCommentsLayout;
        private ImageView mOwnUserAvatar;
        private EditText mAddComment;
        private Button mSendButton;
        private Button mOpenButton;

        private Card_RecordingCommented_ViewHolder(View itemView) {
            super(itemView);
            mLayout = (CardView) itemView.findViewById(R.id.card_layout);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mDoubleIcon_1 = (ImageView) itemView.findViewById(R.id.double_icon_1);
            mDoubleIcon_2 = (ImageView) itemView.findViewById(R.id.double_icon_2);
            mTripleIcon_1 = (ImageView) itemView.findViewById(R.id.triple_icon_1);
            mTripleIcon_2 = (ImageView) itemView.findViewById(R.id.triple_icon_2);
            mTripleIcon_3 = (ImageView) itemView.findViewById(R.id.triple_icon_3);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mActionsLayout = (RelativeLayout) itemView.findViewById(R.id.actions_layout);
            mCommentsLayout = (LinearLayout) itemView.findViewById(R.id.comments_layout);
            mOwnUserAvatar = (ImageView) itemView.findViewById(R.id.own_user_avatar);
            mAddComment = (EditText) itemView.findViewById(R.id.add_comment);
            mSendButton = (Button) itemView.findViewById(R.id.send_button);
            mOpenButton = (Button) itemView.findViewById(R.id.button_open);

            // The comments container gets the same background as the card so the two areas read as
            // one surface in each dark variant.
            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mDescription.setTextColor(Color.parseColor("#7f838b"));
                mAddComment.setTextColor(Color.parseColor("#ffffff"));

                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                    mLayout.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                    mCommentsLayout.setBackgroundColor(Color.parseColor("#1d1f25"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                    mLayout.setCardBackgroundColor(Color.parseColor("#1e162d"));
                    mCommentsLayout.setBackgroundColor(Color.parseColor("#1e162d"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                    mLayout.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                    mCommentsLayout.setBackgroundColor(Color.parseColor("#1d1f25"));
                }
            }
        }
    }

    /**
     * Holder shared by view types 6, 8 and 9, all of which show a collection summary (folder icon,
     * title, owner line and avatar) under the activity header.
     */
    private static class Card_CollectionShared_ViewHolder extends RecyclerView.ViewHolder {
        private CardView mLayout;
        private ImageView mIcon;
        private ImageView mDoubleIcon_1;
        private ImageView mDoubleIcon_2;
        private ImageView mTripleIcon_1;
        private ImageView mTripleIcon_2;
        private ImageView mTripleIcon_3;
        private ImageView mCardIcon;
        private TextView mTitle;
        private TextView mDescription;
        private RelativeLayout mActionsLayout;
        private RelativeLayout mSmallPlayerLayout;
        private ImageView mFolderIcon;
        private TextView mCollectionTitle;
        private TextView mCollectionDescription;
        private ImageView mOwnerAvatar;
        private Button mOpenButton;

        private Card_CollectionShared_ViewHolder(View itemView) {
            super(itemView);
            mLayout = (CardView) itemView.findViewById(R.id.card_layout);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mDoubleIcon_1 = (ImageView) itemView.findViewById(R.id.double_icon_1);
            mDoubleIcon_2 = (ImageView) itemView.findViewById(R.id.double_icon_2);
            mTripleIcon_1 = (ImageView) itemView.findViewById(R.id.triple_icon_1);
            mTripleIcon_2 = (ImageView) itemView.findViewById(R.id.triple_icon_2);
            mTripleIcon_3 = (ImageView) itemView.findViewById(R.id.triple_icon_3);
            mCardIcon = (ImageView) itemView.findViewById(R.id.card_icon);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mActionsLayout = (RelativeLayout) itemView.findViewById(R.id.actions_layout);
            mSmallPlayerLayout = (RelativeLayout) itemView.findViewById(R.id.small_player);
            mFolderIcon = (ImageView) itemView.findViewById(R.id.folder_icon);
            mCollectionTitle = (TextView) itemView.findViewById(R.id.collection_title);
            mCollectionDescription = (TextView) itemView.findViewById(R.id.collection_description);
            mOwnerAvatar = (ImageView) itemView.findViewById(R.id.avatar);
            mOpenButton = (Button) itemView.findViewById(R.id.button_open);

            // The inner IS_DARK_MODE test repeats the outer one and is always true here, so title,
            // description, card and player backgrounds are themed whenever the icon and collection
            // text are.
            if (DataHandler.IS_DARK_MODE) {
                mCardIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#7f838b")));
                mFolderIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                mCollectionTitle.setTextColor(Color.parseColor("#ffffff"));
                mCollectionDescription.setTextColor(Color.parseColor("#7f838b"));

                if (DataHandler.IS_DARK_MODE) {
                    mTitle.setTextColor(Color.parseColor("#ffffff"));
                    mDescription.setTextColor(Color.parseColor("#7f838b"));

                    if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                        mLayout.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                        mSmallPlayerLayout.setBackgroundColor(Color.parseColor("#1d1f25"));
                    } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                        mLayout.setCardBackgroundColor(Color.parseColor("#1e162d"));
                        mSmallPlayerLayout.setBackgroundColor(Color.parseColor("#1e162d"));
                    } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                        mLayout.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                        mSmallPlayerLayout.setBackgroundColor(Color.parseColor("#1d1f25"));
                    }
                }
            }
        }
    }

    /**
     * Holder for the filter row, which hosts a nested horizontal RecyclerView of filter chips.
     */
    private static class FilterViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView mRecyclerView;

        private FilterViewHolder(View itemView) {
            super(itemView);
            mRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps the integer from getItemViewType to a layout and holder. Types 5 and 7 share the
        // commented layout, and 6, 8 and 9 share the collection layout, so onBindViewHolder must
        // cast each type to the matching holder class below.
        switch (viewType) {
            case 1:
                View filtersListView = mInflater.inflate(R.layout.list_item_activities_filters_list, parent, false);
                return new FilterViewHolder(filtersListView);
            // The group date row is inflated from its own layout but wrapped in the liked-card
            // holder, so that holder's findViewById calls run against the date layout.
            case 0:
                View dateView = mInflater.inflate(R.layout.list_item_activities_group_date, parent, false);
                return new Card_RecordingLiked_ViewHolder(dateView);
            case 2:
                View recordingLikedView = mInflater.inflate(R.layout.list_item_activities_recording_liked, parent, false);
                return new Card_RecordingLiked_ViewHolder(recordingLikedView);
            case 3:
                View recordingSharedView = mInflater.inflate(R.layout.list_item_activities_recording_shared, parent, false);
                return new Card_RecordingShared_ViewHolder(recordingSharedView);
            case 4:
                View recordingListenedView = mInflater.inflate(R.layout.list_item_activities_recording_listened, parent, false);
                return new Card_RecordingListened_ViewHolder(recordingListenedView);
            case 5:
                View recordingCommentedView = mInflater.inflate(R.layout.list_item_activities_recording_commented, parent, false);
                return new Card_RecordingCommented_ViewHolder(recordingCommentedView);
            case 6:
            case 8:
            case 9:
                View collectionSharedView = mInflater.inflate(R.layout.list_item_activities_collection_shared, parent, false);
                return new Card_CollectionShared_ViewHolder(collectionSharedView);
            case 7:
                View recordingCommentedCommentedView = mInflater.inflate(R.layout.list_item_activities_recording_commented, parent, false);
                return new Card_RecordingCommented_ViewHolder(recordingCommentedCommentedView);
            default:
                return new Card_RecordingLiked_ViewHolder(null);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch casts the holder to the class onCreateViewHolder produced for that type and
        // resolves the card's Activity_Model from the DataHandler map by the item's activity id;
        // position is captured by the click listeners as it was at bind time.
        if (holder.getItemViewType() == 1) {
            FilterViewHolder viewHolder = (FilterViewHolder) holder;

            // A new filter adapter and layout manager are created on every bind of this row; the
            // four filter keys are passed to ActivityFiltersListAdapter in the order they are
            // shown.
            List<ActivityFiltersListItem_Model> filters = new ArrayList<>();
            filters.add(new ActivityFiltersListItem_Model("all"));
            filters.add(new ActivityFiltersListItem_Model("shared"));
            filters.add(new ActivityFiltersListItem_Model("comments"));
            filters.add(new ActivityFiltersListItem_Model("collections"));
            ActivityFiltersListAdapter adapter = new ActivityFiltersListAdapter(mContext, filters);
            viewHolder.mRecyclerView.setHasFixedSize(true);
            viewHolder.mRecyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            viewHolder.mRecyclerView.setLayoutManager(layoutManager);
            // Clears any fling listener on the nested list before it is used.
            viewHolder.mRecyclerView.setOnFlingListener(null);
        } else if (holder.getItemViewType() == 0) {
            Card_RecordingLiked_ViewHolder viewHolder = (Card_RecordingLiked_ViewHolder) holder;
        } else if (holder.getItemViewType() == 2) {
            Card_RecordingLiked_ViewHolder viewHolder = (Card_RecordingLiked_ViewHolder) holder;

            // The lookup assumes the activity id is present in the DataHandler map; the model is
            // kept final so the click listener below can pass it to animateLayout.
            final Activity_Model activityModel = DataHandler.getInstance().getActivityModels().get(mActivitiesListItemModels.get(position).getActivityModelId());

            // FROM_HTML_MODE_COMPACT exists only from API 24; older releases use the
            // single-argument fromHtml. The activity title is expected to hold HTML markup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title));
            }

            viewHolder.mDescription.setText(mActivitiesListItemModels.get(position).getDate());

            // Expanded state comes only from mExpandedPosition; the card's activated state mirrors
            // it so the layout can style the expanded card.
            final boolean isExpanded = (position == mExpandedPosition);
            if (isExpanded) {
                viewHolder.mActionsLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mActionsLayout.setVisibility(View.GONE);
            }
            viewHolder.mLayout.setActivated(isExpanded);
            // The listener passes the isExpanded value computed at this bind, so a tap toggles
            // relative to what is currently drawn: an expanded card collapses and any other card
            // becomes the expanded one.
            viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateLayout(isExpanded, position, activityModel);
                }
            });
        } else if (holder.getItemViewType() == 4) {
            Card_RecordingListened_ViewHolder viewHolder = (Card_RecordingListened_ViewHolder) holder;

            final Activity_Model activityModel = DataHandler.getInstance().getActivityModels().get(mActivitiesListItemModels.get(position).getActivityModelId());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title));
            }

            viewHolder.mDescription.setText(mActivitiesListItemModels.get(position).getDate());

            final boolean isExpanded = (position == mExpandedPosition);
            if (isExpanded) {
                viewHolder.mActionsLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mActionsLayout.setVisibility(View.GONE);
            }
            viewHolder.mLayout.setActivated(isExpanded);
            viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateLayout(isExpanded, position, activityModel);
                }
            });
        } else if (holder.getItemViewType() == 3) {
            final Card_RecordingShared_ViewHolder viewHolder = (Card_RecordingShared_ViewHolder) holder;
            final Activity_Model activityModel = DataHandler.getInstance().getActivityModels().get(mActivitiesListItemModels.get(position).getActivityModelId());

            // An empty avatar URL cancels any Picasso request still pending for this recycled
            // ImageView, so an image from an earlier binding cannot arrive later and replace the
            // default icon set here.
            if (!TextUtils.isEmpty(activityModel.userAvatar)) {
                Picasso.with(mContext).load(activityModel.userAvatar).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(viewHolder.mIcon);
            } else {
                Picasso.with(mContext).cancelRequest(viewHolder.mIcon);
                viewHolder.mIcon.setImageResource(R.drawable.ic_account_circle_purple_24dp);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title));
            }

            viewHolder.mDescription.setText(mActivitiesListItemModels.get(position).getDate());

            final boolean isExpanded = (position == mExpandedPosition);
            if (isExpanded) {
                viewHolder.mActionsLayout.setVisibility(View.VISIBLE);
            } else {
                // Collapsing a card whose preview is playing stops playback through the transport
                // controls and clears the flag, so a preview never keeps running behind a closed
                // card. For example, after stopPreviewPlayback is not used but another card is
                // expanded, animateLayout rebinds this one as collapsed and this branch runs.
                viewHolder.mActionsLayout.setVisibility(View.GONE);

                if (mActivitiesListItemModels.get(position).isPreviewPlaying())  {
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(mContext);
                    mediaController.getTransportControls().stop();
                    mActivitiesListItemModels.get(position).setPreviewPlaying(false);
                }
            }
            viewHolder.mLayout.setActivated(isExpanded);
            viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateLayout(isExpanded, position, activityModel);
                }
            });

            // The recording is looked up by the activity's sharedRecordingId; if it is missing the
            // bind ends here after logging, and the player texts, button icon and click listeners
            // are left as they were set on the recycled holder.
            final SharedRecording_Model sharedRecordingModel = DataHandler.getInstance().getSharedRecordingModels().get(activityModel.sharedRecordingId);
            if (sharedRecordingModel == null) {
                Log.e("DEBUG", "Shared Recording was not found " + activityModel.sharedRecordingId);
                return;
            }

            viewHolder.mRecordingTitle.setText(sharedRecordingModel.title);
            viewHolder.mRecordingDate.setText(sharedRecordingModel.simplifiedDateString);
            viewHolder.mRecordingDescription.setText(sharedRecordingModel.place);

            // The whole player row and the play button share one handler, so tapping either
            // toggles the preview for this recording.
            viewHolder.mSmallPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCardClick(sharedRecordingModel.uuid, position, viewHolder);
                }
            });

            viewHolder.mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCardClick(sharedRecordingModel.uuid, position, viewHolder);
                }
            });

            // The state is read from the shared media controller only when MediaIDHelper reports
            // this recording's media id as the playing item; otherwise it stays STATE_NONE and the
            // play icon is shown.
            int state = ActivitiesListAdapter.getStateFromController(mContext, MediaIDHelper.generateMediaIDFromRecordingId(sharedRecordingModel.uuid));

            Log.d("COWGATE", "PLAYBACK STATE " + state);

            // Only playing shows the pause icon; none, paused and stopped all show play. Buffering
            // shows the spinner and a transparent image so the spinner is visible inside the
            // button. Any other state value matches no case and leaves the button as it was.
            switch (state) {
                case STATE_NONE:
                    viewHolder.mBufferingProgressBar.setVisibility(View.GONE);
                    viewHolder.mPlayButton.show();
                    viewHolder.mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    break;
                case STATE_PLAYING:
                    viewHolder.mBufferingProgressBar.setVisibility(View.GONE);
                    viewHolder.mPlayButton.show();
                    viewHolder.mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_pause_white_24dp));
                    break;
                case STATE_PAUSED:
                    viewHolder.mBufferingProgressBar.setVisibility(View.GONE);
                    viewHolder.mPlayButton.show();
                    viewHolder.mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    break;
                case STATE_STOPPED:
                    viewHolder.mBufferingProgressBar.setVisibility(View.GONE);
                    viewHolder.mPlayButton.show();
                    viewHolder.mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    break;
                case STATE_BUFFERING:
                    viewHolder.mBufferingProgressBar.setVisibility(View.VISIBLE);
                    viewHolder.mPlayButton.setImageResource(android.R.color.transparent);
                    viewHolder.mPlayButton.show();
                    break;
            }

            // Opening goes straight to MainActivity with the recording's media id and true as the
            // last argument, then clears the preview flag and resets the button to the play icon
            // without waiting for a rebind.
            viewHolder.mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)mContext).onMediaItemSelected(MediaIDHelper.generateMediaIDFromRecordingId(sharedRecordingModel.uuid), null, true);
                    mActivitiesListItemModels.get(position).setPreviewPlaying(false);
                    viewHolder.mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                }
            });
        } else if (holder.getItemViewType() == 5) {
            Card_RecordingCommented_ViewHolder viewHolder = (Card_RecordingCommented_ViewHolder) holder;

            final Activity_Model activityModel = DataHandler.getInstance().getActivityModels().get(mActivitiesListItemModels.get(position).getActivityModelId());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title));
            }

            viewHolder.mDescription.setText(mActivitiesListItemModels.get(position).getDate());

            // Type 5 hides the header icon while expanded, and loads the signed-in user's photo
            // into the comment input avatar only when the user model has a non-empty photo URL;
            // otherwise the avatar keeps its current image.
            final boolean isExpanded = (position == mExpandedPosition);
            if (isExpanded) {
                viewHolder.mIcon.setVisibility(View.INVISIBLE);
                viewHolder.mActionsLayout.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(DataHandler.getInstance().getUserModel().photoUrl)) {
                    Picasso.with(mContext).load(DataHandler.getInstance().getUserModel().photoUrl).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(viewHolder.mOwnUserAvatar);
                }
            } else {
                viewHolder.mIcon.setVisibility(View.VISIBLE);
                viewHolder.mActionsLayout.setVisibility(View.GONE);
            }
            viewHolder.mLayout.setActivated(isExpanded);
            viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateLayout(isExpanded, position, activityModel);
                }
            });

            viewHolder.mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The open button hands only the shared recording id to the listener;
                    // navigation is left to the listener.
                    mListener.onOpenRecordingComments(activityModel.sharedRecordingId);
                }
            });
        }  else if (holder.getItemViewType() == 6) {
            Card_CollectionShared_ViewHolder viewHolder = (Card_CollectionShared_ViewHolder) holder;
            final Activity_Model activityModel = DataHandler.getInstance().getActivityModels().get(mActivitiesListItemModels.get(position).getActivityModelId());

            if (!TextUtils.isEmpty(activityModel.userAvatar)) {
                Picasso.with(mContext).load(activityModel.userAvatar).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(viewHolder.mIcon);
            } else {
                Picasso.with(mContext).cancelRequest(viewHolder.mIcon);
                viewHolder.mIcon.setImageResource(R.drawable.ic_account_circle_purple_24dp);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title));
            }

            viewHolder.mDescription.setText(mActivitiesListItemModels.get(position).getDate());

            final boolean isExpanded = (position == mExpandedPosition);
            if (isExpanded) {
                viewHolder.mActionsLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mActionsLayout.setVisibility(View.GONE);

                if (mActivitiesListItemModels.get(position).isPreviewPlaying())  {
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(mContext);
                    mediaController.getTransportControls().stop();
                    mActivitiesListItemModels.get(position).setPreviewPlaying(false);
                }
            }
            viewHolder.mLayout.setActivated(isExpanded);
            viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateLayout(isExpanded, position, activityModel);
                }
            });

            viewHolder.mCollectionTitle.setText(activityModel.sharedAlbumTitle);
            // generic_by is a format string filled with the user's name as its single argument.
            viewHolder.mCollectionDescription.setText(mContext.getString(R.string.generic_by, activityModel.userName));

            if (!TextUtils.isEmpty(activityModel.userAvatar)) {
                Picasso.with(mContext).load(activityModel.userAvatar).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(viewHolder.mOwnerAvatar);
            } else {
                Picasso.with(mContext).cancelRequest(viewHolder.mOwnerAvatar);
                viewHolder.mOwnerAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
            }

            viewHolder.mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity type travels with the album id so the listener can tell which
                    // kind of card opened the album.
                    mListener.onOpenAlbum(activityModel.sharedAlbumId, activityModel.activityType);
                }
            });
        } else if (holder.getItemViewType() == 7) {
            Card_RecordingCommented_ViewHolder viewHolder = (Card_RecordingCommented_ViewHolder) holder;
            final Activity_Model activityModel = DataHandler.getInstance().getActivityModels().get(mActivitiesListItemModels.get(position).getActivityModelId());

            // The contributor count picks the avatar arrangement: one (or fewer), exactly two, or
            // three and more. With zero contributors the whole block is skipped and the icon
            // visibilities are not touched.
            ArrayList<Brisanex_User_Model> contributors = new ArrayList<>(activityModel.contributors.values());

            if (contributors.size() > 0) {
                if (contributors.size() <= 1) {
                    viewHolder.mIcon.setVisibility(View.VISIBLE);
                    viewHolder.mDoubleIcon_1.setVisibility(View.INVISIBLE);
                    viewHolder.mDoubleIcon_2.setVisibility(View.INVISIBLE);
                    viewHolder.mTripleIcon_1.setVisibility(View.INVISIBLE);
                    viewHolder.mTripleIcon_2.setVisibility(View.INVISIBLE);
                    viewHolder.mTripleIcon_3.setVisibility(View.INVISIBLE);

                    // getMostRecentUsers is asked for as many users as there are slots; a null
                    // result leaves the slots without a new image. The list is read from index 0
                    // upward, so the user at index 0 goes to the last slot.
                    ArrayList<Brisanex_User_Model> users = ActivitiesHandler.getInstance().getMostRecentUsers(activityModel, 1);
                    if (users != null) {
                        loadAvatar(users.get(0).avatar, viewHolder.mIcon);
                    }
                } else if (contributors.size() == 2) {
                    viewHolder.mIcon.setVisibility(View.INVISIBLE);
                    viewHolder.mDoubleIcon_1.setVisibility(View.VISIBLE);
                    viewHolder.mDoubleIcon_2.setVisibility(View.VISIBLE);
                    viewHolder.mTripleIcon_1.setVisibility(View.INVISIBLE);
                    viewHolder.mTripleIcon_2.setVisibility(View.INVISIBLE);
                    viewHolder.mTripleIcon_3.setVisibility(View.INVISIBLE);

                    ArrayList<Brisanex_User_Model> users = ActivitiesHandler.getInstance().getMostRecentUsers(activityModel, 2);
                    if (users != null) {
                        loadAvatar(users.get(1).avatar, viewHolder.mDoubleIcon_1);
                        loadAvatar(users.get(0).avatar, viewHolder.mDoubleIcon_2);
                    }
                } else {
                    viewHolder.mIcon.setVisibility(View.INVISIBLE);
                    viewHolder.mDoubleIcon_1.setVisibility(View.INVISIBLE);
                    viewHolder.mDoubleIcon_2.setVisibility(View.INVISIBLE);
                    viewHolder.mTripleIcon_1.setVisibility(View.VISIBLE);
                    viewHolder.mTripleIcon_2.setVisibility(View.VISIBLE);
                    viewHolder.mTripleIcon_3.setVisibility(View.VISIBLE);

                    // Example with five contributors: the triple slots are shown, three users are
                    // requested, and users 2, 1 and 0 fill triple icons 1, 2 and 3 in that order;
                    // the remaining contributors get no slot.
                    ArrayList<Brisanex_User_Model> users = ActivitiesHandler.getInstance().getMostRecentUsers(activityModel, 3);
                    if (users != null) {
                        loadAvatar(users.get(2).avatar, viewHolder.mTripleIcon_1);
                        loadAvatar(users.get(1).avatar, viewHolder.mTripleIcon_2);
                        loadAvatar(users.get(0).avatar, viewHolder.mTripleIcon_3);
                    }
                }
            }

            // Comment rows are rebuilt from scratch on each bind, so old rows from a recycled
            // holder must be removed first.
            viewHolder.mCommentsLayout.removeAllViews();

            ArrayList<Comment_Model> comments = new ArrayList<>(activityModel.commentModels.values());
            // Sorted ascending by timestamp so the newest comment ends up last; the comparator
            // calls compareTo on the timestamp and so needs a non-null timestamp on every comment.
            Collections.sort(comments, new Comparator<Comment_Model>() {
                public int compare(Comment_Model o1, Comment_Model o2) {
                    return o1.timestamp.compareTo(o2.timestamp);
                }
            });

            // At most four comments are shown, preceded by a "more" row carrying the hidden count.
            // Example: seven sorted comments give a more row with 3, then the last four, indexes 3
            // through 6, which are the newest.
            if (comments.size() > 4) {
                Component_ActivityCard_More_Item moreItem = new Component_ActivityCard_More_Item(mContext);
                moreItem.updateContent(comments.size() - 4);
                viewHolder.mCommentsLayout.addView(moreItem);

                // subList is copied into a new ArrayList so the loop below iterates an independent
                // list rather than a view of the sorted one.
                comments = new ArrayList<>(comments.subList(comments.size() - 4, comments.size()));
            }

            for (Comment_Model comment : comments) {
                Component_ActivityCard_Comment_Item commentItem = new Component_ActivityCard_Comment_Item(mContext);
                commentItem.updateContent(comment);
                viewHolder.mCommentsLayout.addView(commentItem);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title));
            }

            viewHolder.mDescription.setText(mActivitiesListItemModels.get(position).getDate());

            final boolean isExpanded = (position == mExpandedPosition);
            if (isExpanded) {
                viewHolder.mActionsLayout.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(DataHandler.getInstance().getUserModel().photoUrl)) {
                    Picasso.with(mContext).load(DataHandler.getInstance().getUserModel().photoUrl).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(viewHolder.mOwnUserAvatar);
                }
            } else {
                viewHolder.mActionsLayout.setVisibility(View.GONE);
            }
            viewHolder.mLayout.setActivated(isExpanded);
            viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateLayout(isExpanded, position, activityModel);
                }
            });

            viewHolder.mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The comment is posted to the album named by the activity; if that album is
                    // not in the DataHandler map the tap does nothing.
                    Album_Model album = DataHandler.getInstance().getAlbumModels().get(activityModel.sharedAlbumId);
                    if (album == null) {
                        return;
                    }

                    // Blank input is ignored. On success the returned comment is also stored in
                    // the activity's comment map under its uuid, so the rebind requested by
                    // notifyItemChanged shows it in the card straight away.
                    if (!TextUtils.isEmpty(viewHolder.mAddComment.getText().toString())) {
                        Comment_Model commentModel = AlbumHandler.getInstance().addComment(album, viewHolder.mAddComment.getText().toString());
                        activityModel.commentModels.put(commentModel.uuid, commentModel);

                        // The input is cleared before the rebind so the refreshed card shows an
                        // empty field.
                        viewHolder.mAddComment.setText("");

                        notifyItemChanged(position);

                        // The analytics event records the new comment's uuid and text along with
                        // the album and activity type.
                        AnalyticsHandler.getInstance().logActivityCardInteraction(activityModel.activityType, activityModel.sharedAlbumId, "comment", commentModel.uuid, commentModel.text);
                    }
                }
            });

            viewHolder.mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening from this card goes to the album's comments, not the album itself as
                    // types 6, 8 and 9 do.
                    mListener.onOpenAlbumComments(activityModel.sharedAlbumId, activityModel.activityType);
                }
            });
        } else if (holder.getItemViewType() == 8) {
            Card_CollectionShared_ViewHolder viewHolder = (Card_CollectionShared_ViewHolder) holder;
            final Activity_Model activityModel = DataHandler.getInstance().getActivityModels().get(mActivitiesListItemModels.get(position).getActivityModelId());

            // Type 8 replaces the card icon with the account drawable; types 6 and 9 keep the icon
            // from the layout.
            viewHolder.mCardIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_account_circle_purple_24dp));

            updateAvatars(activityModel, viewHolder);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title));
            }

            viewHolder.mDescription.setText(mActivitiesListItemModels.get(position).getDate());

            final boolean isExpanded = (position == mExpandedPosition);
            if (isExpanded) {
                viewHolder.mActionsLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mActionsLayout.setVisibility(View.GONE);

                if (mActivitiesListItemModels.get(position).isPreviewPlaying())  {
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(mContext);
                    mediaController.getTransportControls().stop();
                    mActivitiesListItemModels.get(position).setPreviewPlaying(false);
                }
            }
            viewHolder.mLayout.setActivated(isExpanded);
            viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateLayout(isExpanded, position, activityModel);
                }
            });

            viewHolder.mCollectionTitle.setText(activityModel.sharedAlbumTitle);

            // The owner line comes from the album's joinedUsers keyed by ownerId. When the album
            // is not found, both the owner line and owner avatar keep whatever the holder showed
            // before; when the album exists but the owner is missing, only the avatar is reset to
            // the default.
            Album_Model album = DataHandler.getInstance().getAlbumModels().get(activityModel.sharedAlbumId);
            if (album != null) {
                Brisanex_User_Model owner = album.joinedUsers.get(album.ownerId);
                if (owner != null) {
                    viewHolder.mCollectionDescription.setText(mContext.getString(R.string.generic_by, owner.name));
                    if (!TextUtils.isEmpty(owner.avatar)) {
                        Picasso.with(mContext).load(owner.avatar).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(viewHolder.mOwnerAvatar);
                    } else {
                        Picasso.with(mContext).cancelRequest(viewHolder.mOwnerAvatar);
                        viewHolder.mOwnerAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
                    }
                } else {
                    Picasso.with(mContext).cancelRequest(viewHolder.mOwnerAvatar);
                    viewHolder.mOwnerAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
                }
            }

            viewHolder.mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onOpenAlbum(activityModel.sharedAlbumId, activityModel.activityType);
                }
            });
        } else if (holder.getItemViewType() == 9) {
            Card_CollectionShared_ViewHolder viewHolder = (Card_CollectionShared_ViewHolder) holder;
            final Activity_Model activityModel = DataHandler.getInstance().getActivityModels().get(mActivitiesListItemModels.get(position).getActivityModelId());

            // The contributor count is worked out again inside updateAvatars, which does the slot
            // choice for this card.
            ArrayList<Brisanex_User_Model> contributors = new ArrayList<>(activityModel.contributors.values());

            updateAvatars(activityModel, viewHolder);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.mTitle.setText(Html.fromHtml(activityModel.title));
            }

            viewHolder.mDescription.setText(mActivitiesListItemModels.get(position).getDate());

            final boolean isExpanded = (position == mExpandedPosition);
            if (isExpanded) {
                viewHolder.mActionsLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mActionsLayout.setVisibility(View.GONE);

                if (mActivitiesListItemModels.get(position).isPreviewPlaying())  {
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(mContext);
                    mediaController.getTransportControls().stop();
                    mActivitiesListItemModels.get(position).setPreviewPlaying(false);
                }
            }
            viewHolder.mLayout.setActivated(isExpanded);
            viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateLayout(isExpanded, position, activityModel);
                }
            });

            viewHolder.mCollectionTitle.setText(activityModel.sharedAlbumTitle);

            Album_Model album = DataHandler.getInstance().getAlbumModels().get(activityModel.sharedAlbumId);
            if (album != null) {
                // The extra checks also cover a null joinedUsers map; if the owner cannot be
                // resolved, the owner line and avatar are left untouched.
                if ((album != null) && (album.joinedUsers != null) && (album.joinedUsers.get(album.ownerId) != null)) {
                    viewHolder.mCollectionDescription.setText(mContext.getString(R.string.generic_by, album.joinedUsers.get(album.ownerId).name));
                    if (!TextUtils.isEmpty(album.joinedUsers.get(album.ownerId).avatar)) {
                        Picasso.with(mContext).load(album.joinedUsers.get(album.ownerId).avatar).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(viewHolder.mOwnerAvatar);
                    } else {
                        Picasso.with(mContext).cancelRequest(viewHolder.mOwnerAvatar);
                        viewHolder.mOwnerAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
                    }
                }
            }

            viewHolder.mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onOpenAlbum(activityModel.sharedAlbumId, activityModel.activityType);
                }
            });
        }
    }

    /**
     * Loads a bordered circular avatar for the stacked contributor slots. An empty URL skips
     * loading altogether, so the ImageView keeps its previous image and no pending request is
     * cancelled.
     */
    private void loadAvatar(String avatarUrl, ImageView imageView) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.with(mContext).load(avatarUrl).transform(new CropCircleTransformationWithBorder()).error(mDefaultAccountRes).into(imageView);
        }
    }

    /**
     * Same slot logic as the type 7 branch, for the collection holder: the contributor count picks
     * one, two or three avatar views, the most recent users fill them with index 0 in the last
     * slot, and zero contributors changes nothing.
     */
    private void updateAvatars(Activity_Model activityModel, Card_CollectionShared_ViewHolder viewHolder) {
        ArrayList<Brisanex_User_Model> contributors = new ArrayList<>(activityModel.contributors.values());

        if (contributors.size() > 0) {
            if (contributors.size() <= 1) {
                viewHolder.mIcon.setVisibility(View.VISIBLE);
                viewHolder.mDoubleIcon_1.setVisibility(View.INVISIBLE);
                viewHolder.mDoubleIcon_2.setVisibility(View.INVISIBLE);
                viewHolder.mTripleIcon_1.setVisibility(View.INVISIBLE);
                viewHolder.mTripleIcon_2.setVisibility(View.INVISIBLE);
                viewHolder.mTripleIcon_3.setVisibility(View.INVISIBLE);

                ArrayList<Brisanex_User_Model> users = ActivitiesHandler.getInstance().getMostRecentUsers(activityModel, 1);
                if (users != null) {
                    loadAvatar(users.get(0).avatar, viewHolder.mIcon);
                }
            } else if (contributors.size() == 2) {
                viewHolder.mIcon.setVisibility(View.INVISIBLE);
                viewHolder.mDoubleIcon_1.setVisibility(View.VISIBLE);
                viewHolder.mDoubleIcon_2.setVisibility(View.VISIBLE);
                viewHolder.mTripleIcon_1.setVisibility(View.INVISIBLE);
                viewHolder.mTripleIcon_2.setVisibility(View.INVISIBLE);
                viewHolder.mTripleIcon_3.setVisibility(View.INVISIBLE);

                ArrayList<Brisanex_User_Model> users = ActivitiesHandler.getInstance().getMostRecentUsers(activityModel, 2);
                if (users != null) {
                    loadAvatar(users.get(1).avatar, viewHolder.mDoubleIcon_1);
                    loadAvatar(users.get(0).avatar, viewHolder.mDoubleIcon_2);
                }
            } else {
                viewHolder.mIcon.setVisibility(View.INVISIBLE);
                viewHolder.mDoubleIcon_1.setVisibility(View.INVISIBLE);
                viewHolder.mDoubleIcon_2.setVisibility(View.INVISIBLE);
                viewHolder.mTripleIcon_1.setVisibility(View.VISIBLE);
                viewHolder.mTripleIcon_2.setVisibility(View.VISIBLE);
                viewHolder.mTripleIcon_3.setVisibility(View.VISIBLE);

                ArrayList<Brisanex_User_Model> users = ActivitiesHandler.getInstance().getMostRecentUsers(activityModel, 3);
                if (users != null) {
                    loadAvatar(users.get(2).avatar, viewHolder.mTripleIcon_1);
                    loadAvatar(users.get(1).avatar, viewHolder.mTripleIcon_2);
                    loadAvatar(users.get(0).avatar, viewHolder.mTripleIcon_3);
                }
            }
        }
    }

    /**
     * Keeps at most one card open. Example: card 3 is expanded and card 5 is tapped (isExpanded
     * false): card 3 is rebound, mExpandedPosition becomes 5 and card 5 is rebound open. Tapping
     * card 5 again (isExpanded true) rebinds 5, sets -1 and rebinds 5 again as collapsed.
     */
    private void animateLayout(boolean isExpanded, int position, Activity_Model activityModel) {
        if (mExpandedPosition != -1) {
            // The previously expanded row must be rebound before mExpandedPosition changes,
            // otherwise it would still draw as expanded; when it is collapsed there it also stops
            // its preview.
            notifyItemChanged(mExpandedPosition);
        }
        mExpandedPosition = isExpanded ? -1 : position;
        notifyItemChanged(position);

        String interaction_type = isExpanded ? "collapse" : "expand";

        // Each toggle is logged with the card's activity type and album id, with empty strings for
        // the comment fields used by the comment event.
        AnalyticsHandler.getInstance().logActivityCardInteraction(activityModel.activityType, activityModel.sharedAlbumId, interaction_type, "", "");
    }

    /**
     * Clears every preview flag and rebinds all rows, so play buttons are redrawn from the current
     * controller state. The animate argument is not read here.
     */
    public void stopPreviewPlayback(boolean animate) {
        for (ActivitiesListItem_Model model : mActivitiesListItemModels) {
            if (model.isPreviewPlaying()) {
                model.setPreviewPlaying(false);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns STATE_NONE unless this media id is the item the controller reports as playing; only
     * then is the raw playback state read from the Activity's controller.
     */
    private static int getStateFromController(Activity activity, String mediaId) {
        int state = STATE_NONE;
        if (MediaIDHelper.isMediaItemPlaying(activity, mediaId)) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
            state = controller.getPlaybackState().getState();
        }

        return state;
    }

    /**
     * Toggles the inline preview for one card. If it is not previewing, current playback is paused
     * and 100 ms later MainActivity is asked to play this recording with false as the last
     * argument, the difference from the open button. If it is previewing, playback is only paused.
     */
    private void handleCardClick(final String recordingId, final int position, final Card_RecordingShared_ViewHolder viewHolder) {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(mContext);
        final MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();

        if (!mActivitiesListItemModels.get(position).isPreviewPlaying())  {
            controls.pause();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)mContext).onMediaItemSelected(MediaIDHelper.generateMediaIDFromRecordingId(recordingId), null, false);
                }
            }, 100);
        } else {
            controls.pause();
        }

        // The flag is flipped right away, before the delayed request runs; the button icon is not
        // changed here and is redrawn only when the row is next bound.
        mActivitiesListItemModels.get(position).setPreviewPlaying(!mActivitiesListItemModels.get(position).isPreviewPlaying());
    }

    @Override
    public int getItemViewType(int position) {
        // The type stored on the list item is returned unchanged, so it must be one of the values
        // onCreateViewHolder handles.
        return mActivitiesListItemModels.get(position).getType();
    }

    @Override
    public long getItemId(int position) {
        Log.d("DEBUG", "---- POSITION " + mActivitiesListItemModels.get(position).getActivityModelId() + " " + mActivitiesListItemModels.get(position).getListItemId());
        // Returns the list item's own id after logging it together with the activity id.
        return mActivitiesListItemModels.get(position).getListItemId();
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows, so nothing is bound and no lookups run.
        return mActivitiesListItemModels.size();
    }
}
