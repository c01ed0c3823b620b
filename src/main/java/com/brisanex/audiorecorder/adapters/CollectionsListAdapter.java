package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.SmartCollectionHandler;
import com.brisanex.audiorecorder.fragments.dialogs.DeleteCollectionDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.LeaveCollectionDialogFragment;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.CollectionsListItem_Model;
import com.brisanex.audiorecorder.models.room.AlbumLocalState;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Adapter for the collections screen. Each list item's getType() value picks the row: 1000 title,
 * 1001 own collection, 1002 add-collection button, 1003 collection shared by someone else, 1004
 * horizontal strip of smart collections.
 */
public class CollectionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private Activity mContext;
    private List<CollectionsListItem_Model> mCollectionsListItemModels;
    private OnItemClickListener mListener;
    private int mDefaultAccountRes = R.drawable.ic_account_circle_purple_24dp;

    /**
     * The constructor always overwrites this. A user who is not signed in counts as demo mode,
     * which hides the overflow menu on collection rows.
     */
    private boolean mIsDemoMode = true;

    public CollectionsListAdapter(Activity context, List<CollectionsListItem_Model> collectionsListItemModels, OnItemClickListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mCollectionsListItemModels = collectionsListItemModels;
        mListener = listener;

        // Read once, when the adapter is built. Signing in or out later changes nothing until a
        // new adapter is created.
        mIsDemoMode = !DataHandler.getInstance().isUserSignedIn();

        // Dark mode is also read only here, so the default avatar stays as chosen at construction.
        if (DataHandler.IS_DARK_MODE) {
            mDefaultAccountRes = R.drawable.ic_account_circle_gray_24dp;
        }
    }

    /**
     * Only swaps the list reference and does not notify RecyclerView. The caller has to notify, or
     * rows keep showing the old data.
     */
    public void updateListItems(List<CollectionsListItem_Model> items)
    {
        mCollectionsListItemModels = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These cases must match the getType() values of the list models. 1001 and 1003 share one
        // layout and holder and differ only in how they are bound.
        View view;
        switch (viewType) {
            case 1000: // title
                view = mInflater.inflate(R.layout.list_item_collections_title, parent, false);
                return new TitleViewHolder(view);
            case 1004: // smart collections
                view = mInflater.inflate(R.layout.list_item_collections_smart_collections, parent, false);
                return new SmartCollectionsViewHolder(view);
            case 1002: // add collection
                view = mInflater.inflate(R.layout.list_item_collections_add_collection, parent, false);
                return new AddCollectionViewHolder(view);
            case 1001: // own collection
            case 1003: // shared collection
                view = mInflater.inflate(R.layout.list_item_collections_album, parent, false);
                return new CollectionViewHolder(view);
            default:
                break;
        }

        return new TitleViewHolder(null);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The holder's view type came from getItemViewType for this position, so each cast below
        // matches the holder built in onCreateViewHolder.
        if (holder.getItemViewType() == 1000)
        { // TITLE
            TitleViewHolder vh = (TitleViewHolder) holder;
            vh.mTitle.setText(mCollectionsListItemModels.get(position).getTitle());
        }
        else if (holder.getItemViewType() == 1001)
        { // OWN COLLECTION
            final CollectionViewHolder vh = (CollectionViewHolder) holder;

            // The position is fixed at bind time, but the list is read at click time. After
            // updateListItems, the index is looked up in whatever list is current then.
            vh.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCollectionClick(mCollectionsListItemModels.get(position).getType(), mCollectionsListItemModels.get(position).getCollectionId());
                }
            });

            // Get the relevant albumModel and populate the view elements
            final Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(mCollectionsListItemModels.get(position).getCollectionId());
            // Album models are keyed by collection id. If there is no entry, binding stops here
            // and a recycled holder keeps its earlier title, icon and menu.
            if(albumModel == null) {
                return;
            }

            vh.mTitle.setText(albumModel.title);

            // Only an own collection that is shared gets the shared icon and unread badges. A
            // private one gets the plain folder icon.
            if(albumModel.isSharedCollection)
            {
                vh.mIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_round_folder_shared_24px));
                updateUnreadState(vh, albumModel);
            }
            else {
                vh.mIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_folder_black_24dp));
            }

            // A count of 3 uses the plural string with 3 filled in. Both 0 and 1 use the one-sound
            // string.
            if(albumModel.albumRecordings.size() > 1)
            {
                vh.mDescription.setText(mContext.getString(R.string.generic_more_sounds, albumModel.albumRecordings.size()));
            }
            else
            {
                vh.mDescription.setText(mContext.getString(R.string.generic_one_sound));
            }

            if(mIsDemoMode)
            {
                // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
                // shift.
                vh.mMore.setVisibility(View.INVISIBLE);
            }

            vh.mMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    PopupMenu popupMenu = DarkModeHelper.getPopupMenu(mContext, vh.mMore);

                    // Select the right menu to show
                    if (albumModel.isSharedCollection) {
                        popupMenu.getMenuInflater().inflate(R.menu.list_item_own_shared_collection, popupMenu.getMenu());
                    } else {
                        popupMenu.getMenuInflater().inflate(R.menu.list_item_collection, popupMenu.getMenu());
                    }

                    popupMenu.show();

                    // Setting the listener after show() still works because item clicks arrive
                    // later, on the main thread.
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Only ids from the inflated menu can arrive here. Every click is
                            // reported as handled by returning true.
                            switch (item.getItemId()) {
                                case R.id.add_sounds:
                                    mListener.onAddRecordingsToAlbum(albumModel.uuid);
                                    break;
                                case R.id.privacy_settings:
                                    mListener.onTransformAlbum(albumModel.uuid);
                                    break;
                                case R.id.invite_members:
                                    mListener.onItemShareClick(albumModel.uuid);
                                    break;
                                case R.id.delete_collection:
                                    // Uses the framework fragment manager of the hosting Activity.
                                    DeleteCollectionDialogFragment.newInstance(albumModel.uuid).show(mContext.getFragmentManager(), "dialog");
                                    break;
                                default:
                                    break;
                            }

                            return true;
                        }
                    });
                }
            });
        }
        else if (holder.getItemViewType() == 1003)
        { // SHARED COLLECTION
            // A collection owned by another user: the menu offers leave, add sounds and invite
            // instead of delete and privacy settings.
            final CollectionViewHolder vh = (CollectionViewHolder) holder;

            vh.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCollectionClick(mCollectionsListItemModels.get(position).getType(), mCollectionsListItemModels.get(position).getCollectionId());
                }
            });

            // Get the relevant albumModel and populate the view elements
            final Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(mCollectionsListItemModels.get(position).getCollectionId());
            if(albumModel == null) {
                return;
            }

            // Show new message indicator if new activity
            updateUnreadState(vh, albumModel);

            vh.mIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_round_folder_shared_24px));
            // Unlike own-collection rows, the title and description come from the list item model,
            // not the album model.
            vh.mTitle.setText(mCollectionsListItemModels.get(position).getTitle());

            vh.mDescription.setText(mCollectionsListItemModels.get(position).getDescription());
            vh.mAvatar.setVisibility(View.VISIBLE);
            // joinedUsers must hold an entry for ownerId. Otherwise get() returns null and reading
            // avatar throws NullPointerException.
            if(!TextUtils.isEmpty(albumModel.joinedUsers.get(albumModel.ownerId).avatar))
            {
                // Picasso loads asynchronously and crops to a circle. If the load fails, the
                // default avatar is shown.
                Picasso.with(mContext).load(albumModel.joinedUsers.get(albumModel.ownerId).avatar).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(vh.mAvatar);
            }
            else {
                Picasso.with(mContext).cancelRequest(vh.mAvatar);
                vh.mAvatar.setImageResource(mDefaultAccountRes);
            }

            // Both visibility states are set here, so a recycled holder from a demo-mode bind is
            // reset.
            if(mIsDemoMode)
            {
                vh.mMore.setVisibility(View.INVISIBLE);
            }
            else
            {
                vh.mMore.setVisibility(View.VISIBLE);
            }

            vh.mMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    PopupMenu popupMenu = DarkModeHelper.getPopupMenu(mContext, vh.mMore);

                    // Make the menu
                    popupMenu.getMenuInflater().inflate(R.menu.list_item_others_shared_collection, popupMenu.getMenu());

                    popupMenu.show();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.leave_collection:
                                    LeaveCollectionDialogFragment.newInstance(albumModel.uuid).show(mContext.getFragmentManager(), "dialog");
                                    break;
                                case R.id.add_sounds:
                                    mListener.onAddRecordingsToAlbum(albumModel.uuid);
                                    break;
                                case R.id.invite_members:
                                    // Invites go through the system share chooser as plain text
                                    // carrying the album's shareLink, rather than through the
                                    // listener as for own collections.
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared album - " + albumModel.title);
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, albumModel.shareLink);
                                    shareIntent.setType("text/plain");
                                    mContext.startActivity(Intent.createChooser(shareIntent, "Invite members via..."));
                                default:
                                    break;
                            }

                            return true;
                        }
                    });
                }
            });
        }
        else if (holder.getItemViewType() == 1004)
        { // SMART COLLECTION
            SmartCollectionsViewHolder vh = (SmartCollectionsViewHolder) holder;

            // A fresh inner adapter is built on every bind, so the strip shows the smart
            // collections as they are at bind time. Clicks go to the same listener.
            SmartCollectionsListAdapter adapter = new SmartCollectionsListAdapter(mContext, SmartCollectionHandler.getInstance().getSmartCollections(), mListener);

            vh.mRecyclerView.setHasFixedSize(true);
            vh.mRecyclerView.setAdapter(adapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            vh.mRecyclerView.setLayoutManager(layoutManager);
            // Clears any fling listener left on this inner RecyclerView, so flings use its default
            // scrolling.
            vh.mRecyclerView.setOnFlingListener(null);
        }
        else if (holder.getItemViewType() == 1002)
        { // ADD COLLECTION BUTTON
            AddCollectionViewHolder vh = (AddCollectionViewHolder) holder;

            vh.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCreateNewAlbum();
                }
            });
        }
    }

    /**
     * Sets the badges of a shared collection row. Everything is hidden first so a recycled holder
     * never shows the previous album's counts. Badges then show what is new since the album's
     * stored local state.
     */
    private void updateUnreadState(CollectionViewHolder vh, Album_Model album)
    {
        vh.mUpdateIndicator.setVisibility(View.GONE);
        vh.mNewRecordingsImage.setVisibility(View.GONE);
        vh.mNewRecordingsText.setVisibility(View.GONE);
        vh.mNewCommentsImage.setVisibility(View.GONE);
        vh.mNewCommentsText.setVisibility(View.GONE);

        AlbumLocalState albumLocalState = DataHandler.getInstance().getAlbumLocaleStateModels().get(album.uuid);
        // No local state means the album has never been checked, so the full totals count as new.
        // For example, 4 recordings and 2 comments show "4" and "2".
        if(albumLocalState == null)
        {
            // Show the indicator if changes exist
            if (album.albumRecordings.size() > 0 || album.commentCount > 0)
                vh.mUpdateIndicator.setVisibility(View.VISIBLE);

            if (album.albumRecordings.size() > 0)
            {
                vh.mNewRecordingsImage.setVisibility(View.VISIBLE);
                vh.mNewRecordingsText.setVisibility(View.VISIBLE);
                vh.mNewRecordingsText.setText(String.valueOf(album.albumRecordings.size()));
            }

            if (album.commentCount > 0)
            {
                vh.mNewCommentsImage.setVisibility(View.VISIBLE);
                vh.mNewCommentsText.setVisibility(View.VISIBLE);
                vh.mNewCommentsText.setText(String.valueOf(album.commentCount));
            }
        }
        else
        {
            // The dot appears if either count has grown since the last check.
            if (album.albumRecordings.size() > albumLocalState.lastCheckedRecordingsCount ||
                    album.commentCount > albumLocalState.lastCheckedCommentsCount)
            {
                vh.mUpdateIndicator.setVisibility(View.VISIBLE);
            }
            else {
                vh.mUpdateIndicator.setVisibility(View.GONE);
                vh.mNewRecordingsImage.setVisibility(View.GONE);
                vh.mNewRecordingsText.setVisibility(View.GONE);
                vh.mNewCommentsImage.setVisibility(View.GONE);
                vh.mNewCommentsText.setVisibility(View.GONE);
            }

            // Example: 7 recordings with 5 last checked shows "2". If the count dropped below the
            // stored value, no badge appears, so no negative number is shown.
            if (album.albumRecordings.size() > albumLocalState.lastCheckedRecordingsCount)
            {
                vh.mNewRecordingsImage.setVisibility(View.VISIBLE);
                vh.mNewRecordingsText.setVisibility(View.VISIBLE);
                vh.mNewRecordingsText.setText(String.valueOf(album.albumRecordings.size() - albumLocalState.lastCheckedRecordingsCount));
            }

            if (album.commentCount > albumLocalState.lastCheckedCommentsCount)
            {
                vh.mNewCommentsImage.setVisibility(View.VISIBLE);
                vh.mNewCommentsText.setVisibility(View.VISIBLE);
                vh.mNewCommentsText.setText(String.valueOf(album.commentCount - albumLocalState.lastCheckedCommentsCount));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The same type value serves as the RecyclerView view type and as the itemType passed to
        // onCollectionClick.
        return mCollectionsListItemModels.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mCollectionsListItemModels.size();
    }

    /**
     * Like the other holders, colors are changed only in dark mode and only at creation. Light
     * mode keeps the layout's own colors.
     */
    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        private TitleViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);

            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#9b9b9b"));
            }
        }
    }

    private static class SmartCollectionsViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView mRecyclerView;

        private SmartCollectionsViewHolder(View view) {
            super(view);
            mRecyclerView = view.findViewById(R.id.recycler_view);
        }
    }

    private static class AddCollectionViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private ImageView mIcon;
        private TextView mTitle;

        private AddCollectionViewHolder(View view) {
            super(view);
            mLayout = view.findViewById(R.id.layout);
            mIcon = view.findViewById(R.id.icon);
            mTitle = view.findViewById(R.id.title);

            if (DataHandler.IS_DARK_MODE) {
                mIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                mTitle.setTextColor(Color.parseColor("#ffffff"));
            }
        }
    }

    private static class CollectionViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private View mUpdateIndicator;
        private ImageView mIcon;
        private TextView mTitle;
        private ImageView mAvatar;
        private TextView mDescription;
        private ImageView mMore;
        private TextView mNewRecordingsText;
        private ImageView mNewRecordingsImage;
        private TextView mNewCommentsText;
        private ImageView mNewCommentsImage;

        private CollectionViewHolder(View view) {
            super(view);
            mLayout = view.findViewById(R.id.item_layout);
            mUpdateIndicator = view.findViewById(R.id.update_indicator);
            mIcon = view.findViewById(R.id.icon);
            mTitle = view.findViewById(R.id.title);
            mAvatar = view.findViewById(R.id.avatar);
            mDescription = view.findViewById(R.id.description);
            mMore = view.findViewById(R.id.more);
            mNewRecordingsText = view.findViewById(R.id.new_recordings_text);
            mNewRecordingsImage = view.findViewById(R.id.new_recordings_iv);
            mNewCommentsText = view.findViewById(R.id.new_comments_text);
            mNewCommentsImage = view.findViewById(R.id.new_comments_iv);

            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mDescription.setTextColor(Color.parseColor("#e6e6e6"));
                mIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                mMore.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            }
        }
    }

    /**
     * Album ids passed here are collection ids or album uuids. onSmartCollectionClick is not
     * called in this class and is only handed on to SmartCollectionsListAdapter.
     */
    public interface OnItemClickListener {
       void onSmartCollectionClick(int itemType, String recordingId);
       void onCollectionClick(int itemType, String albumId);
       void onAddRecordingsToAlbum(String albumId);
       void onItemShareClick(String albumId);
       void onTransformAlbum(String albumId);
       void onCreateNewAlbum();
    }
}
