/*
 * Lists recordings grouped under date headers so the user can pick which ones to add to an
 * existing album. Each model's type picks its row layout: 0 gives a date header and 1 gives a
 * selectable recording. Recordings already in the album are shown greyed, with no radio button,
 * and cannot be selected. Every tap toggles the model's isSelected flag and sends the whole
 * current selection to the listener.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.RecordingListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;

import java.util.ArrayList;
import java.util.List;

public class AddRecordingsToCollectionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity mContext;
    private LayoutInflater mInflater;
    private List<RecordingListItem_Model> mRecordingListItemModels;
    private OnItemClickListener mListener;
    private Album_Model mAlbumModel;

    public AddRecordingsToCollectionListAdapter( Activity context, String albumModelId, List<RecordingListItem_Model> recordingListItemModels, OnItemClickListener listener ) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mRecordingListItemModels = recordingListItemModels;
        mListener = listener;
        // The album is looked up once by id from DataHandler's map, and its albumRecordings keys
        // are later checked to mark and block recordings that are already members.
        mAlbumModel = DataHandler.getInstance().getAlbumModels().get(albumModelId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        // 0 = date header, 1 = recording item
        switch( viewType ) {
            case 0:
                view = mInflater.inflate( R.layout.list_item_recording_group_date, parent, false );
                viewHolder = new AddRecordingsToCollectionListAdapter.DateViewHolder( view );
                break;
            case 1:
                view = mInflater.inflate( R.layout.list_item_add_recording_to_collection, parent, false );
                viewHolder = new AddRecordingsToCollectionListAdapter.ItemViewHolder( view );
                break;
            default:
                viewHolder = new ItemViewHolder( null );
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position ) {
        // The view type here comes from getItemViewType, that is, from the model's own type value.
        if( holder.getItemViewType() == 0 ) {
            AddRecordingsToCollectionListAdapter.DateViewHolder dateViewHolder = ( AddRecordingsToCollectionListAdapter.DateViewHolder ) holder;
            dateViewHolder.mTitle.setText( mRecordingListItemModels.get( position ).getDate() );
        } else if( holder.getItemViewType() == 1 ) {
            final ItemViewHolder itemHolder = ( ItemViewHolder ) holder;
            final Recording_Model recordingModel = mRecordingListItemModels.get( position ).getRecordingModel();

            // An item row without a recording model binds nothing, so it gets no click handlers.
            if( recordingModel == null ) {
                return;
            }

            itemHolder.mLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // Tapping anywhere on the row has the same effect as tapping the radio button.
                    updateSelection( itemHolder, position, recordingModel.uuid );
                }
            });

            itemHolder.mTitle.setText( recordingModel.title );
            itemHolder.mDescription.setText( recordingModel.place );

            // Both branches set visibility and colour because holders are recycled. Without the
            // else branch, a holder once used for an already-added recording would keep its hidden
            // radio and grey title when it shows a selectable one.
            if (mAlbumModel.albumRecordings.containsKey(recordingModel.uuid)) {
                itemHolder.mRadioButton.setVisibility(View.GONE);
                itemHolder.mTitle.setTextColor(Color.parseColor("#7F838B"));

                itemHolder.mDescription.setText(R.string.warning_sound_already_added);
            } else {
                itemHolder.mRadioButton.setVisibility(View.VISIBLE);
                itemHolder.mTitle.setTextColor(Color.parseColor("#000000"));

                if(DataHandler.IS_DARK_MODE){
                    itemHolder.mTitle.setTextColor(Color.parseColor("#ffffff"));
                }
            }

            // The checked state always comes from the model, so a recycled holder cannot carry
            // over another row's selection.
            if( mRecordingListItemModels.get( position ).isSelected ) {
                itemHolder.mRadioButton.setChecked( true );
            } else {
                itemHolder.mRadioButton.setChecked( false );
            }

            itemHolder.mRadioButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    updateSelection( itemHolder, position, recordingModel.uuid );
                }
            });
        }
    }

    /**
     * Recordings already in the album are ignored. Otherwise the tap flips the item's isSelected
     * flag and the radio button together. The selection list is then rebuilt from scratch in list
     * order, not in tap order. Example: if A (row 2) is already selected and the user taps C (row
     * 5) and then B (row 3), the listener receives [A, C] and then [A, B, C].
     */
    private void updateSelection( final ItemViewHolder holder, int position, String recordingUuid ) {
        if (mAlbumModel.albumRecordings.containsKey(recordingUuid)) {
            return;
        }

        if ( mRecordingListItemModels.get( position ).isSelected ) {
            mRecordingListItemModels.get( position ).isSelected = false;
            holder.mRadioButton.setChecked( false );
        } else {
            mRecordingListItemModels.get( position ).isSelected = true;
            holder.mRadioButton.setChecked( true );
        }

        ArrayList<String> selectedRecordingsUuids = new ArrayList<>();
        for( RecordingListItem_Model item: mRecordingListItemModels ) {
            if( item.isSelected ) {
                // Only items flagged as selected are read, and this method only flags rows that
                // had a recording model when bound.
                selectedRecordingsUuids.add( item.getRecordingModel().uuid );
            }
        }

        mListener.onSelectedRecordingsChanged( selectedRecordingsUuids );
    }

    @Override
    public int getItemViewType( int position ) {
        // Returns 0 for a date header and 1 for a recording, matching the cases in
        // onCreateViewHolder.
        return mRecordingListItemModels.get( position ).getType();
    }

    @Override
    public int getItemCount() {
        return mRecordingListItemModels.size();
    }

    private static class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        private DateViewHolder( View itemView ) {
            super(itemView);
            mTitle = itemView.findViewById( R.id.title );
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private TextView mTitle, mDescription;
        private RadioButton mRadioButton;

        private ItemViewHolder( View itemView ) {
            super( itemView );
            mLayout = itemView.findViewById( R.id.item_layout );
            mTitle = itemView.findViewById(R.id.title );
            mDescription = itemView.findViewById( R.id.description );
            mRadioButton = itemView.findViewById( R.id.radio_button );

            // Dark-mode colours are applied once when the holder is created. The title colour is
            // set again on every bind, so only the description and radio tint rely on this.
            if(DataHandler.IS_DARK_MODE){
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mDescription.setTextColor(Color.parseColor("#7f838b"));
                mRadioButton.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            }
        }
    }

    /**
     * Receives the full set of selected recording uuids after each change, not just the one item
     * that changed.
     */
    public interface OnItemClickListener {
        void onSelectedRecordingsChanged( ArrayList<String> selectedRecordingsUuids );
    }
}
