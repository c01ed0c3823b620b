/*
 * Shows search results as a list that mixes date header rows and recording rows, both taken from
 * one list of RecordingListItem_Model in display order. Each item's getType value becomes the
 * RecyclerView view type: 0 builds a header holder, 1 builds a recording holder. A recording row
 * shows its title, its place, and a cloud icon picked from its syncState. For recordings that are
 * not demos, the options button opens a popup menu whose layout depends on sign-in state,
 * syncState and whether a local file path exists. Every menu choice passes the recording uuid to
 * OnItemClickListener, except delete, which opens DeleteRecordingDialogFragment directly.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.fragments.dialogs.DeleteRecordingDialogFragment;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.models.RecordingListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as an Activity because the delete dialog is shown through its fragment manager.
     */
    private Activity mContext;
    private LayoutInflater mInflater;
    private OnItemClickListener mListener;
    /**
     * Header rows and recording rows sit side by side in this list, and each item's getType
     * decides which row layout it gets.
     */
    private List<RecordingListItem_Model> mRecordingListItemModels;

    /**
     * Every callback receives only the recording uuid, and the host looks up the recording from
     * it. Delete has no callback because the adapter shows the delete dialog itself.
     */
    public interface OnItemClickListener {
        void onItemClick(String uuid);
        void onItemEdit(String uuid);
        void onCreateOrAddToCollection(String uuid);
        void onItemShareClick(String uuid);
        void onItemCropClick(String uuid);
        void onItemCloudSync(String uuid);
    }

    public SearchResultsAdapter(Activity context, ArrayList<RecordingListItem_Model> recordingListItemModels,
                                OnItemClickListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mRecordingListItemModels = recordingListItemModels;
    }

    /**
     * Only the list reference is swapped. Nothing here notifies the RecyclerView, so the list
     * redraws only when the caller notifies it.
     */
    public void updateItems(List<RecordingListItem_Model> recordingListItemModels) {
        mRecordingListItemModels = recordingListItemModels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // viewType is the value getItemViewType returned, which is the item's getType: 0 for a
        // date header and 1 for a recording.
        switch (viewType) {
            case 0:
                view = mInflater.inflate(R.layout.list_item_recording_group_date, parent, false);
                viewHolder = new TitleViewHolder(view);
                break;
            case 1:
                view = mInflater.inflate(R.layout.list_item_own_recording, parent, false);
                viewHolder = new RecordingViewHolder(view);
                break;
            default:
                viewHolder = new RecordingViewHolder(null);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder's type was set by the same getItemViewType value that picked its class in
        // onCreateViewHolder, so each cast below matches the holder's class.
        if (holder.getItemViewType() == 0) {
            TitleViewHolder vh = (TitleViewHolder) holder;
            vh.mTitle.setText(mRecordingListItemModels.get(position).getDate());
        } else if (holder.getItemViewType() == 1) {
            final RecordingViewHolder vh = (RecordingViewHolder) holder;
            final Recording_Model recordingModel =  mRecordingListItemModels.get(position).getRecordingModel();
            // A recording item with no model is logged and skipped, so the recycled row keeps
            // whatever it showed before.
            if (recordingModel == null) {
                Log.e("DEBUG", "RecordingModel is null at position " + position);
                return;
            }
            vh.mTitle.setText(recordingModel.title);
            vh.mDescription.setText(recordingModel.place);

            // Demo recordings hide the sync icon and give the description 8dp start padding
            // instead. Other recordings reset the padding to 0 because a recycled holder may still
            // carry the demo padding.
            if (recordingModel.isDemoRecording) {
                vh.mCloudSyncState.setVisibility(View.GONE);
                vh.mDescription.setPaddingRelative(DataHandler.getInstance().dpToPx(8), 0, 0, 0);
            } else {
                vh.mCloudSyncState.setVisibility(View.VISIBLE);
                vh.mDescription.setPaddingRelative(0, 0, 0, 0);
                // Mapping: 0 is cloud-off, 1 upload, 2 done, 3 and 4 a red cloud-off with red
                // tint, 5 queued, and 6 download. Each case sets the tint again so a recycled row
                // that was red goes back to grey. Any other value leaves the recycled icon
                // unchanged.
                switch (recordingModel.syncState) {
                    case 0:
                        vh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_off_black_24dp));
                        vh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                    case 1:
                        vh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_upload_black_24dp));
                        vh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                    case 2:
                        vh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_done_black_24dp));
                        vh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                    case 3:
                    case 4:
                        vh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_off_red_24dp));
                        vh.mCloudSyncState.setColorFilter(mContext.getResources().getColor(R.color.red));
                        break;
                    case 5:
                        vh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_queue_black_24dp));
                        vh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                    case 6:
                        vh.mCloudSyncState.setImageDrawable(mContext.getDrawable(R.drawable.ic_cloud_download_black_24dp));
                        vh.mCloudSyncState.setColorFilter(Color.parseColor("#666c72"));
                        break;
                }
            }

            // A new listener is set on every bind so the click reports this row's uuid and not one
            // from an earlier binding of the recycled view.
            vh.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onItemClick(recordingModel.uuid);
                }
            });

            // Demo recordings get no options menu. The button's visibility is set in both branches
            // because holders are reused across rows.
            if (recordingModel.isDemoRecording) {
                vh.mMoreOptions.setVisibility(View.GONE);
            } else {
                vh.mMoreOptions.setVisibility(View.VISIBLE);
                vh.mMoreOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popupMenu = DarkModeHelper.getPopupMenu(mContext, vh.mMoreOptions);
                        // Menu choice, for example: a signed-in user with syncState 2 gets the
                        // signed-in menu. Signed in with syncState 1 and a local path gets the
                        // with-sync menu. Signed in with syncState 5, 6 or no local path gets the
                        // cloud-only menu. Signed out with no local path gets the not-signed-in
                        // cloud-only menu.
                        if (DataHandler.getInstance().isUserSignedIn()) {
                            if (recordingModel.syncState == 2) {
                                popupMenu.getMenuInflater().inflate(R.menu.own_recording_options_signed_in, popupMenu.getMenu());
                            } else if (recordingModel.syncState == 6
                                    || recordingModel.syncState == 5
                                    || TextUtils.isEmpty(recordingModel.localLocation)) {
                                popupMenu.getMenuInflater().inflate(R.menu.own_recording_options_signed_in_cloud_only, popupMenu.getMenu());
                            } else {
                                popupMenu.getMenuInflater().inflate(R.menu.own_recording_options_signed_in_with_sync, popupMenu.getMenu());
                            }
                        } else {
                            if (TextUtils.isEmpty(recordingModel.localLocation)) {
                                popupMenu.getMenuInflater().inflate(R.menu.own_recording_options_not_signed_in_cloud_only, popupMenu.getMenu());
                            } else {
                                popupMenu.getMenuInflater().inflate(R.menu.own_recording_options_not_signed_in, popupMenu.getMenu());
                            }
                        }
                        popupMenu.show();

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Every menu id shares this one switch, and the method returns
                                // true whatever item was picked. Delete shows the dialog under the
                                // tag "dialog" instead of calling mListener.
                                switch (menuItem.getItemId()) {
                                    case R.id.action_edit:
                                        mListener.onItemEdit(recordingModel.uuid);
                                        break;
                                    case R.id.action_create_add_to_collection:
                                        mListener.onCreateOrAddToCollection(recordingModel.uuid);
                                        break;
                                    case R.id.action_share:
                                        mListener.onItemShareClick(recordingModel.uuid);
                                        break;
                                    case R.id.action_crop:
                                        mListener.onItemCropClick(recordingModel.uuid);
                                        break;
                                    case R.id.action_delete:
                                        DeleteRecordingDialogFragment
                                                .newInstance(recordingModel.uuid)
                                                .show(mContext.getFragmentManager(), "dialog");
                                        break;
                                    case R.id.action_cloud_sync:
                                        mListener.onItemCloudSync(recordingModel.uuid);
                                        break;
                                }
                                return true;
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This value is passed back as viewType to onCreateViewHolder and to
        // holder.getItemViewType in onBindViewHolder.
        return mRecordingListItemModels.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mRecordingListItemModels.size();
    }

    /**
     * Looks up each row view once per inflation so that binding only sets text, icons and
     * listeners.
     */
    private static class RecordingViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout mLayout;
        private ProgressBar mBufferingProgressBar;
        private ImageView mPlaybackStateImage;
        private ImageView mMoreOptions;
        private TextView mTitle;
        private TextView mDescription;
        private TextView mDebugInfo;
        private ImageView mCloudSyncState;

        private RecordingViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.item_layout);
            mBufferingProgressBar = itemView.findViewById(R.id.buffering_progressbar);
            mPlaybackStateImage = itemView.findViewById(R.id.playback_state_iv);
            mTitle = itemView.findViewById(R.id.title);
            mDescription = itemView.findViewById(R.id.description);
            mDebugInfo = itemView.findViewById(R.id.debug_info);
            mCloudSyncState = itemView.findViewById(R.id.cloud_sync_state);
            mMoreOptions = itemView.findViewById(R.id.more_options);

            //dark mode check
            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mDescription.setTextColor(Color.parseColor("#7f838b"));
                mMoreOptions.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            }
        }
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private TitleViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);

            //darkmode check
            if (DataHandler.IS_DARK_MODE) {
                mTitle.setTextColor(Color.parseColor("#e6e6e6"));
            }

        }
    }
}
