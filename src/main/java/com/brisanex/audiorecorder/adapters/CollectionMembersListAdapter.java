/*
 * Lists the members of a collection, showing each user's name, a role label and an avatar. The
 * role is derived by comparing each user's uuid with the owner id passed in at construction.
 * Avatars are loaded with Picasso and cropped to a circle, with a default account icon used when
 * no avatar is set or the load fails. Dark-mode text colours are applied once per row when its
 * holder is created.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class CollectionMembersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity mContext;
    private List<Brisanex_User_Model> mUserModels;
    private LayoutInflater mInflater;
    private String mOwnerId;

    public CollectionMembersListAdapter( Activity context, List<Brisanex_User_Model> userModels, String ownerId ) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mUserModels = userModels;
        mOwnerId = ownerId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View view = mInflater.inflate( R.layout.list_item_collection_member, parent, false );
        return new CollectionMember_ViewHolder( view );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
        CollectionMember_ViewHolder viewHolder = ( CollectionMember_ViewHolder ) holder;
        Brisanex_User_Model userModel = mUserModels.get( position );

        viewHolder.mName.setText( userModel.name );

        // Exactly one member is labelled owner when one uuid matches; if the owner id is null,
        // equals returns false, so everyone is shown as a member.
        if( userModel.uuid.equals( mOwnerId ) ) {
            viewHolder.mRole.setText( R.string.generic_owner );
        } else {
            viewHolder.mRole.setText( R.string.generic_member );
        }

        if( !TextUtils.isEmpty( userModel.avatar ) ) {
            // Picasso loads the image asynchronously, and the error drawable replaces the avatar
            // if the URL cannot be loaded.
            Picasso.with( mContext )
                    .load( userModel.avatar )
                    .transform( new CropCircleTransformation() )
                    .error( R.drawable.ic_account_circle_purple_24dp )
                    .into( viewHolder.mUserAvatar );
        } else {
            // Cancels any load still pending for this recycled ImageView; otherwise a previous
            // user's avatar could arrive later and overwrite the default icon set here.
            Picasso.with( mContext ).cancelRequest( viewHolder.mUserAvatar );
            viewHolder.mUserAvatar.setImageResource( R.drawable.ic_account_circle_purple_24dp );
        }
    }

    @Override
    public int getItemCount() {
        return mUserModels.size();
    }

    private static class CollectionMember_ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mUserAvatar;
        private TextView mName, mRole;

        private CollectionMember_ViewHolder( View itemView ) {
            super( itemView );

            mUserAvatar = itemView.findViewById( R.id.user_avatar );
            mName = itemView.findViewById( R.id.name );
            mRole = itemView.findViewById( R.id.role );

            // The colours are set here rather than in onBindViewHolder because they do not depend
            // on the row's data.
            if(DataHandler.IS_DARK_MODE){
                mName.setTextColor(Color.parseColor("#ffffff"));
                mRole.setTextColor(Color.parseColor("#7f838b"));
            }
        }
    }
}
