/*
 * Binds a list of comment models into RecyclerView rows, each showing an avatar, the comment text
 * and a line joining the author name with a formatted time. The constructor reads the global
 * dark-mode flag once to choose the fallback avatar drawable, and the view holder reads it again
 * when each row view is created to set the text colours. Avatars with a URL are fetched by Picasso
 * and cropped to a circle; rows without one get the fallback drawable directly. The list is held
 * by reference, and updateItems swaps it without calling any notify method, so the caller must
 * refresh the adapter itself.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CommentsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private Activity mContext;
    private List<Comment_Model> mCommentModels;
    private DateTimeFormatter mFormatter;
    private DateTimeFormatter mSimpleFormatter;
    /**
     * Serves both as Picasso's error image and as the image for comments with no avatar URL; the
     * constructor switches it to the gray variant in dark mode.
     */
    private int mDefaultAccountRes = R.drawable.ic_account_circle_purple_24dp;

    public CommentsListAdapter(Activity context, List<Comment_Model> commentModels) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mCommentModels = commentModels;
        // The second pattern drops the year and is used only for comments from the current
        // calendar year.
        mFormatter = DateTimeFormat.forPattern("d MMM YYYY, HH:mm");
        mSimpleFormatter = DateTimeFormat.forPattern("d MMM, HH:mm");

        if (DataHandler.IS_DARK_MODE) {
            mDefaultAccountRes = R.drawable.ic_account_circle_gray_24dp;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_comment, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Only replaces the reference; getItemCount and binding see the new list at once, but nothing
     * is redrawn until the caller notifies the adapter.
     */
    public void updateItems(ArrayList<Comment_Model> items) {
        mCommentModels = items;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder vh = (ItemViewHolder) holder;

        // Get the relevant comment and populate the view elements
        final Comment_Model comment = mCommentModels.get(position);

        if (!TextUtils.isEmpty(comment.userAvatar)) {
            Picasso.with(mContext).load(comment.userAvatar).transform(new CropCircleTransformation()).error(mDefaultAccountRes).into(vh.mUserAvatar);
        } else {
            // A recycled holder may still have a load pending from its previous row; cancelling it
            // stops that image from later overwriting the fallback set next.
            Picasso.with(mContext).cancelRequest(vh.mUserAvatar);
            vh.mUserAvatar.setImageResource(mDefaultAccountRes);
        }

        vh.mComment.setText(comment.text);

        // Joda's DateTime here uses the default time zone, while the year check below uses the
        // default Calendar, so both compare in local time.
        DateTime dateTime = new DateTime(comment.timestamp.toDate());
        String date;
        // A comment from this year shows day, month and time only; one from any earlier year also
        // shows the four-digit year.
        if (dateTime.year().get() == Calendar.getInstance().get(Calendar.YEAR)) {
            date = dateTime.toString(mSimpleFormatter);
        } else {
            date = dateTime.toString(mFormatter);
        }

        // The name and date are joined by a bullet with a space on each side.
        vh.mDate.setText(comment.userName + " \u2022 " + date);
    }

    @Override
    public int getItemCount() {
        return mCommentModels.size();
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private ImageView mUserAvatar;
        private TextView mComment;
        private TextView mDate;

        private ItemViewHolder(View view) {
            super(view);
            mLayout = view.findViewById(R.id.item_layout);
            mUserAvatar = view.findViewById(R.id.user_avatar);
            mComment = view.findViewById(R.id.comment);
            mDate = view.findViewById(R.id.date);

            // Colours are fixed when the holder is created, so a recycled holder keeps the palette
            // that was active when it was built.
            if (DataHandler.IS_DARK_MODE) {
                mComment.setTextColor(Color.parseColor("#ffffff"));
                mDate.setTextColor(Color.parseColor("#7f838b"));
            }
        }
    }
}
