/*
 * Lists the activity feed of a shared recording as comment rows, all inflated from one layout.
 * Only items of type 2 have their avatar, comment text and date filled in. A tap on a row opens a
 * delete popup only for a type-2 item whose userId matches the signed-in user. Picking delete
 * removes the comment through SharedRecordingHandler, using the share link given at construction
 * and the item's uuid. Avatars load through Picasso with a circular crop and fall back to a
 * placeholder icon.
 */
package com.brisanex.audiorecorder.adapters;

import android.content.Context;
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

import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.SharedRecordingHandler;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.models.activity_feed.ActivityFeedItem_Model;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class SharedRecordingActivityFeedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ActivityFeedItem_Model> mActivityFeedItemModels;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Names the shared recording that a deleted comment belongs to. It is set once in the
     * constructor.
     */
    private String mShareLink;

    public SharedRecordingActivityFeedListAdapter(Context context, List<ActivityFeedItem_Model> activityFeedItemModels,
                                                  String shareLink) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mActivityFeedItemModels = activityFeedItemModels;
        mShareLink = shareLink;
    }

    /**
     * Only the reference is replaced, with no notify call, so the caller decides when the list
     * redraws.
     */
    public void updateItems(ArrayList<ActivityFeedItem_Model> activityFeedItemModels) {
        mActivityFeedItemModels = activityFeedItemModels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Every view type inflates the same comment layout. The type from getItemViewType only
        // makes RecyclerView keep holders of different types in separate pools.
        View view = mInflater.inflate(R.layout.list_item_comment, parent, false);
        viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder vh = (ItemViewHolder) holder;
        final ActivityFeedItem_Model activityFeedItemModel = mActivityFeedItemModels.get(position);

        vh.mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup appears only when both checks pass: the item is type 2, and its userId
                // equals the current user's id. Other rows ignore the tap.
                if (activityFeedItemModel.type != 2) {
                    return;
                } else if (!activityFeedItemModel.userId.equals(DataHandler.getInstance().getUserId())) {
                    return;
                } else {
                    PopupMenu popupMenu = DarkModeHelper.getPopupMenu(mContext, vh.mLayout);
                    if (activityFeedItemModel.userId.equals(DataHandler.getInstance().getUserId())) {
                        popupMenu.getMenuInflater().inflate(R.menu.activity_feed_own_item, popupMenu.getMenu());
                    }
                    popupMenu.show();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                // Delete is the only action handled. The comment is removed in
                                // Firestore by share link and comment uuid, and this adapter does
                                // not refresh the list.
                                case R.id.action_delete_comment:
                                    SharedRecordingHandler.getInstance()
                                            .deleteCommentFromFirestore(mShareLink, activityFeedItemModel.uuid);
                            }
                            return true;
                        }
                    });
                }
            }
        });

        // Items of other types bind nothing. Because holders are pooled by type, those rows only
        // ever reuse holders of their own type.
        if (activityFeedItemModel.type == 2) {
            if (!TextUtils.isEmpty(mActivityFeedItemModels.get(position).userAvatar)) {
                Picasso.with(mContext)
                        .load(mActivityFeedItemModels.get(position).userAvatar)
                        .transform(new CropCircleTransformation())
                        .error(R.drawable.ic_account_circle_purple_24dp)
                        .into(vh.mUserAvatar);
            } else {
                // Cancelling first stops an earlier avatar load for this recycled view from
                // replacing the placeholder after it is set.
                Picasso.with(mContext).cancelRequest(vh.mUserAvatar);
                vh.mUserAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
            }
            vh.mComment.setText(mActivityFeedItemModels.get(position).content);
            vh.mDate.setText(mActivityFeedItemModels.get(position).date);
        }
    }

    @Override
    public int getItemCount() {
        return mActivityFeedItemModels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type doubles as the view type, which keeps holder pools apart and lets the
        // bind and click code test for type 2.
        return mActivityFeedItemModels.get(position).type;
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout mLayout;
        private ImageView mUserAvatar;
        private TextView mComment;
        private TextView mDate;

        private ItemViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.layout);
            mUserAvatar = itemView.findViewById(R.id.user_avatar);
            mComment = itemView.findViewById(R.id.comment);
            mDate = itemView.findViewById(R.id.date);

            //set dark mode colors
            if (DataHandler.IS_DARK_MODE) {
                mComment.setTextColor(Color.parseColor("#ffffff"));
                mDate.setTextColor(Color.parseColor("#7f838b"));
            }
        }
    }
}
