/*
 * Shows users in a list, each with an avatar, a name and a selection overlay that a tap toggles.
 * Each row is inflated from the vertical list-item layout. The caller's list of user models is
 * held directly, and each model's isSelected flag is the shared state: a tap flips it and reports
 * it through OnItemClickListener. updateUserModel sets the flag from outside by uuid and then
 * redraws. A bind always repaints the overlay from the flag, so recycled rows never keep a stale
 * selection.
 */
package com.brisanex.audiorecorder.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class CustomShare_VerticalUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same model objects as the caller's list, so flags toggled here are visible to the caller
     * without copying back.
     */
    private ArrayList<Brisanex_User_Model> mUserModels;
    private LayoutInflater mInflater;
    private Context mContext;
    private String mSharedAlbumId;
    private OnItemClickListener mListener;

    /*
     * A click listener for a tapped user, with its new selection state
     */
    public interface OnItemClickListener {
        void onUserClicked(Brisanex_User_Model user, boolean isSelected);
    }

    public CustomShare_VerticalUsersAdapter(Context context, ArrayList<Brisanex_User_Model> userModels, String sharedAlbumId, OnItemClickListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mUserModels = userModels;
        mSharedAlbumId = sharedAlbumId;
        mListener = listener;
    }

    /**
     * Matches by uuid rather than by identity and stops at the first hit. When no entry matches,
     * the method does nothing and notifies nothing.
     */
    public void updateUserModel(Brisanex_User_Model model, boolean isSelected) {
        for (Brisanex_User_Model user : mUserModels) {
            if (user.uuid.equals(model.uuid)) {
                user.isSelected = isSelected;
                // Rebinds all rows so the changed overlay is redrawn from the model.
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_custom_share_user_vertical, viewGroup, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder vh = (ItemViewHolder) holder;

        // Final so the click listener below acts on the user bound at this moment; rebinding
        // replaces the listener.
        final Brisanex_User_Model userModel = mUserModels.get(position);

        if (!TextUtils.isEmpty(userModel.avatar)) {
            Picasso.with(mContext).load(userModel.avatar).transform(new CropCircleTransformation()).error(R.drawable.ic_account_circle_purple_24dp).into(vh.mUserAvatar);
        } else {
            // Stops a pending avatar load for a previously bound user before showing the
            // placeholder, so a late image cannot overwrite it.
            Picasso.with(mContext).cancelRequest(vh.mUserAvatar);
            vh.mUserAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
        }
        vh.mUserName.setText(mUserModels.get(position).name);

        // Always set here, since a recycled holder still shows the last user's overlay.
        if (userModel.isSelected) {
            vh.mSelectionOverlay.setVisibility(View.VISIBLE);
        } else {
            vh.mSelectionOverlay.setVisibility(View.GONE);
        }

        vh.mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DIRECT_SHARE", "Start direct share... of " + mSharedAlbumId + " to " + userModel.uuid);
                // Updates only this holder's overlay directly instead of triggering a rebind.
                if (userModel.isSelected) {
                    vh.mSelectionOverlay.setVisibility(View.GONE);
                } else {
                    vh.mSelectionOverlay.setVisibility(View.VISIBLE);
                }
                // Toggled before the callback so the listener gets the new selection state.
                userModel.isSelected = !userModel.isSelected;
                mListener.onUserClicked(userModel, userModel.isSelected);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mUserModels.size();
    }

    /**
     * Holds the row's layout, avatar, overlay and name views, found once at inflation.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout mLayout;
        private ImageView mUserAvatar;
        private ImageView mSelectionOverlay;
        private TextView mUserName;

        private ItemViewHolder(View view) {
            super(view);

            mLayout = (RelativeLayout) view.findViewById(R.id.layout);
            mUserAvatar = (ImageView) view.findViewById(R.id.user_avatar);
            mSelectionOverlay = (ImageView) view.findViewById(R.id.selection_overlay);
            mUserName = (TextView) view.findViewById(R.id.user_name);
        }
    }
}
