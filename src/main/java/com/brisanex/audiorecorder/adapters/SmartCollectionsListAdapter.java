/*
 * Binds a list of smart collections to RecyclerView rows, each showing an icon, a title and a
 * sound count. The caller supplies the models and a listener, and the adapter keeps both without
 * copying; a row tap reports the model's type and uuid back through that listener. The list is
 * only read here, so any change to it needs the caller to notify the adapter. Dark-mode colours
 * are applied once, when each row holder is created.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.SmartCollection_Model;

import java.util.List;

public class SmartCollectionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to resolve drawables and formatted strings while binding; an Activity is required
     * rather than a plain Context.
     */
    private Activity mContext;
    private List<SmartCollection_Model> mSmartCollectionModels;
    /**
     * Receives row taps; it must not be null, since the click handler calls it directly.
     */
    private CollectionsListAdapter.OnItemClickListener mListener;

    public SmartCollectionsListAdapter(Activity context, List<SmartCollection_Model> models, CollectionsListAdapter.OnItemClickListener listener) {

        mContext = context;
        mSmartCollectionModels = models;
        mListener = listener;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing the parent with attachToRoot false gives the row its layout params while leaving
        // RecyclerView to attach it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_smart_collection, parent, false);

        return new SmartCollectionsListAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast always succeeds because onCreateViewHolder creates only ItemViewHolder,
        // whatever the view type.
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        final SmartCollection_Model collectionModel = mSmartCollectionModels.get(position);

        // A new listener is set on every bind so that a recycled row reports the model now at this
        // position, not the one it showed before.
        itemHolder.mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onSmartCollectionClick(collectionModel.type, collectionModel.uuid);
            }
        });

        itemHolder.mIcon.setImageDrawable(mContext.getDrawable(collectionModel.icon));
        itemHolder.mTitle.setText(collectionModel.title);

        // Counts above one use the formatted plural string, so 3 ids give generic_more_sounds with
        // 3; any smaller count shows the fixed one-sound text.
        if (collectionModel.recordingIds.size() > 1) {
            itemHolder.mDescription.setText(mContext.getString(R.string.generic_more_sounds, collectionModel.recordingIds.size()));
        } else {
            itemHolder.mDescription.setText(R.string.generic_one_sound);
        }
    }

    @Override
    public int getItemCount() {
        return mSmartCollectionModels.size();
    }

    /**
     * Caches the row's child views so binding avoids repeated lookups; styling happens only here,
     * so binding never changes colours.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout mLayout;

        private CardView mCardView;
        private ImageView mIcon;
        private TextView mTitle;
        private TextView mDescription;

        private ItemViewHolder(View view) {

            super(view);

            mLayout = view.findViewById(R.id.item_layout);
            mCardView = view.findViewById(R.id.card_layout);
            mIcon = view.findViewById(R.id.icon);
            mTitle = view.findViewById(R.id.title);
            mDescription = view.findViewById(R.id.description);

            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                // darkGray and black share one card tint; any other variant leaves the card
                // background as the layout defines it.
                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                    mCardView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1d1f25")));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                    mCardView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1e162d")));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                    mCardView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1d1f25")));
                }
            }
        }
    }
}
