/*
 * Builds the detail list of a recording: a notes header at position 0, the editable note at 1, a
 * pins header at 2, then one row per key moment. Callers change the list through setRecordingNote
 * and the updateKeyMoment and delete methods. Each of these works on list indices and adds the
 * three fixed rows to get the adapter position before notifying the exact change.
 * mMovingKeyMomentId marks one key moment whose row shows an "updating" label instead of its time.
 * mIsOwnRecording decides whether the note can be edited and which hint and empty-pins text
 * appear.
 */
package com.brisanex.audiorecorder.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.KeyMoment_Model;

import java.util.ArrayList;

public class RecordingContentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private OnItemClickListener mListener;
    private ArrayList<KeyMoment_Model> mKeyMomentModels = new ArrayList<>();
    private String mRecordingId;
    /**
     * Starts empty so the notes row shows its hint until a note is set.
     */
    private String mNote = "";
    /**
     * Defaults to true; it enables tap-to-edit on the note and picks the hint and empty-pins
     * wording.
     */
    private boolean mIsOwnRecording = true;
    /**
     * Count of fixed rows (two headers and the notes row) placed before the first key moment.
     */
    private int mFixItemCount = 3;
    /**
     * Uuid of the key moment currently being moved, or empty or null when none is.
     */
    private String mMovingKeyMomentId;

    public RecordingContentListAdapter(Context context, String recordingId, OnItemClickListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mRecordingId = recordingId;
        mListener = listener;
    }

    public void setIsOwnRecording(boolean isOwnRecording) {
        mIsOwnRecording = isOwnRecording;
    }

    /**
     * TYPE_NOTES equals 1, which is also the notes row's position.
     */
    public void setRecordingNote(String notes) {
        mNote = notes;
        notifyItemChanged(TYPE_NOTES);
    }

    /**
     * Returns the index within the key-moment list, not the adapter position, or -1 if not found.
     * Each stored model must have a non-null uuid, since equals is called on it.
     */
    public int getKeyMomentPosition(String uuid) {
        int position = 0;
        for (KeyMoment_Model model : mKeyMomentModels) {
            if (model.uuid.equals(uuid)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    public void updateKeyMoments(String recordingId, ArrayList<KeyMoment_Model> keyMomentModels) {
        // A different recording, or none recorded yet, drops all key moments and redraws before
        // the new list is merged in.
        if (TextUtils.isEmpty(mRecordingId) || !mRecordingId.equals(recordingId)) {
            mRecordingId = recordingId;
            mKeyMomentModels = new ArrayList<>();

            notifyDataSetChanged();
        }

        // Only growth is merged; a list of equal or smaller size changes nothing here, and
        // removals go through deleteKeyMoment.
        if (keyMomentModels.size() > mKeyMomentModels.size()) {
            // When the first pin arrives, the pins header is refreshed so its empty-state subtitle
            // disappears.
            if (keyMomentModels.size() == 1) {
                notifyItemChanged(TYPE_PIN);
            }

            for (int i = 0; i < keyMomentModels.size(); i++) {
                boolean exist = false;
                KeyMoment_Model keyMomentModel1 = keyMomentModels.get(i);
                for (int j = 0; j < mKeyMomentModels.size(); j++) {
                    KeyMoment_Model keyMomentModel2 = mKeyMomentModels.get(j);
                    if (keyMomentModel1.uuid.equals(keyMomentModel2.uuid)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    // Each missing item is inserted at its index in the incoming list. Current
                    // [A,C] and incoming [A,B,C] inserts B at index 1, notifying adapter position
                    // 4.
                    mKeyMomentModels.add(i, keyMomentModel1);
                    notifyItemInserted(mFixItemCount + i);
                }
            }
        }
    }

    /**
     * Passing a uuid marks that key moment as moving and refreshes its row. Passing null or empty
     * clears the mark and refreshes the previously marked row, so it shows its time again. The
     * loop walks adapter positions starting at 3.
     */
    public void updateSelectedKeyMoment(String uuid) {
        Log.d("DRAG", "UPDATE MOVING KEY " + uuid);
        int position = mFixItemCount;
        String updatedUuid = uuid;
        if (!TextUtils.isEmpty(mMovingKeyMomentId) && TextUtils.isEmpty(uuid)) {
            updatedUuid = mMovingKeyMomentId;
        }
        mMovingKeyMomentId = uuid;
        for (KeyMoment_Model keyMomentModel : mKeyMomentModels) {
            if (keyMomentModel.uuid.equals(updatedUuid)) {
                notifyItemChanged(position);
            }
            position++;
        }
    }

    /**
     * Sets the note on every key moment with this uuid and refreshes each matching row.
     */
    public void updateKeyMomentNote(String uuid, String note) {
        int position = mFixItemCount;
        for (KeyMoment_Model keyMomentModel : mKeyMomentModels) {
            if (keyMomentModel.uuid.equals(uuid)) {
                keyMomentModel.note = note;
                notifyItemChanged(position);
            }
            position++;
        }
    }

    /**
     * Indices are list indices. Moving 0 to 2 reorders the list and notifies adapter move 3 to 5.
     */
    public void updateKeyMomentPosition(int fromPosition, int toPosition) {
        mKeyMomentModels.add(toPosition, mKeyMomentModels.remove(fromPosition));
        notifyItemMoved(fromPosition + mFixItemCount, toPosition + mFixItemCount);
    }

    public void deleteKeyMoment(String uuid) {
        int position = 0;
        for (KeyMoment_Model keyMomentModel : mKeyMomentModels) {
            if (keyMomentModel.uuid.equals(uuid)) {
                // Removing inside the for-each loop works only because the loop breaks right
                // after; continuing would throw ConcurrentModificationException.
                mKeyMomentModels.remove(keyMomentModel);
                notifyItemRemoved(position + mFixItemCount);

                Log.d("DEBUG", "----- KeyMoment removed " + mKeyMomentModels.size());

                break;
            }

            position++;
        }

        // With no pins left, the pins header is rebound to show its empty-state subtitle.
        if (mKeyMomentModels.size() == 0) {
            notifyItemChanged(TYPE_PIN);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        // Any type other than title or notes gets a pin row.
        switch (viewType) {
            case TYPE_TITLE:
                view = mInflater.inflate(R.layout.list_item_recording_content_title, parent, false);
                viewHolder = new TitleViewHolder(view);
                break;
            case TYPE_NOTES:
                view = mInflater.inflate(R.layout.list_item_recording_content_notes, parent, false);
                viewHolder = new NotesViewHolder(view);
                break;
            default:
                view = mInflater.inflate(R.layout.list_item_recording_content_pin, parent, false);
                viewHolder = new PinViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == TYPE_TITLE) {
            TitleViewHolder vh = (TitleViewHolder) holder;
            // Both headers share the title view type, so the position tells them apart: 0 for
            // notes, TYPE_PIN (2) for pins.
            if (position == TYPE_TITLE) {
                vh.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_note_small_icon));
                vh.mTitle.setText(R.string.generic_notes_fullcaps);
                vh.mSubtitle.setVisibility(View.GONE);
            } else if (position == TYPE_PIN) {
                vh.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_pin_small_icon));
                vh.mTitle.setText(R.string.generic_pins_fullcaps);
                // The subtitle appears only when there are no pins. Owners see a description of
                // pins; others see a "no pins" message.
                if (mKeyMomentModels.size() == 0) {
                    vh.mSubtitle.setVisibility(View.VISIBLE);
                    if (!mIsOwnRecording) {
                        vh.mSubtitle.setText(R.string.generic_no_pins);
                    } else {
                        vh.mSubtitle.setText(R.string.generic_pins_description);
                    }
                } else {
                    vh.mSubtitle.setVisibility(View.GONE);
                }
            }

            // Both branches set colours, so a recycled header always matches the current theme.
            if (DataHandler.IS_DARK_MODE) {
                vh.mIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                vh.mTitle.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                vh.mIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#1D034D")));
                vh.mTitle.setTextColor(Color.parseColor("#1D034D"));
            }
        } else if (holder.getItemViewType() == TYPE_NOTES) {
            final NotesViewHolder vh = (NotesViewHolder) holder;

            vh.mNotes.setText(mNote);
            vh.mNotes.setVisibility(View.VISIBLE);

            if (mIsOwnRecording) {
                vh.mNotes.setHint(mContext.getString(R.string.list_item_add_notes_to_this_recording));
            } else {
                vh.mNotes.setHint(mContext.getString(R.string.list_item_no_notes));
            }

            vh.mNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Viewers of someone else's recording can read the note but not edit it.
                    if (!mIsOwnRecording) {
                        return;
                    }

                    mListener.onNotesEditStarted();
                    vh.mNotes.setVisibility(View.GONE);
                    vh.mNotesEt.setVisibility(View.VISIBLE);
                    // The edit box starts with the displayed text and the cursor at its end.
                    vh.mNotesEt.setText(vh.mNotes.getText());
                    vh.mNotesEt.setSelection(vh.mNotesEt.getText().length());
                    vh.mNotesEt.requestFocus();

                    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard open, because focus alone may not raise it.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                }
            });

            // Each bind returns the row to display mode, hiding any open edit box.
            vh.mNotesEt.setVisibility(View.GONE);

            if (DataHandler.IS_DARK_MODE) {
                vh.mNotes.setTextColor(Color.parseColor("#e6e6e6"));
                vh.mNotesEt.setTextColor(Color.parseColor("#e6e6e6"));
                vh.mNotes.setHintTextColor(Color.parseColor("#7f838b"));
            }
            else {
                vh.mNotes.setTextColor(Color.parseColor("#07090D"));
                vh.mNotesEt.setTextColor(Color.parseColor("#07090D"));
            }
        } else if (holder.getItemViewType() == TYPE_PIN) {
            PinViewHolder vh = (PinViewHolder) holder;

            // Adapter position minus the three fixed rows gives the list index; position 3 is key
            // moment 0.
            final int keyMomentPosition = position - mFixItemCount;
            final KeyMoment_Model keyMomentModel = mKeyMomentModels.get(keyMomentPosition);
            if (!TextUtils.isEmpty(mMovingKeyMomentId) && keyMomentModel.uuid.equals(mMovingKeyMomentId)) {
                vh.mTime.setText(R.string.generic_updating);
            } else {
                // Timestamps are in milliseconds. For example, 75000 gives 75 s, shown as "01:15".
                vh.mTime.setText(DateUtils.formatElapsedTime(keyMomentModel.timestamp / 1000));
            }
            if (!TextUtils.isEmpty(keyMomentModel.note)) {
                vh.mNotes.setText(keyMomentModel.note);
            } else {
                // Clearing the text keeps a recycled row from showing another pin's note.
                vh.mNotes.setText("");
            }

            vh.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("DEBUG", "Pins " + getKeyMomentPosition(keyMomentModel.uuid));
                    // The index is looked up when tapped rather than captured at bind, so it stays
                    // correct after moves and inserts.
                    mListener.onItemClick(getKeyMomentPosition(keyMomentModel.uuid), keyMomentModel.uuid);
                }
            });

            if (DataHandler.IS_DARK_MODE) {
                vh.mTime.setTextColor(Color.parseColor("#ffffff"));
                vh.mNotes.setTextColor(Color.parseColor("#7F838B"));
                vh.mNotes.setHintTextColor(Color.parseColor("#e6e6e6"));
            }
            else {
                vh.mTime.setTextColor(Color.parseColor("#07090D"));
                vh.mNotes.setTextColor(Color.parseColor("#7F838B"));
                vh.mNotes.setHintTextColor(Color.parseColor("#7F838B"));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Always at least 3, for the fixed rows, even with no key moments.
        return mKeyMomentModels.size() + mFixItemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 2 are headers and 1 is the notes row; every later position is a key
        // moment.
        if (position == TYPE_TITLE || position == TYPE_PIN) {
            return TYPE_TITLE;
        } else if (position == 1) {
            return TYPE_NOTES;
        }

        return TYPE_PIN;
    }

    private static class PinViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private TextView mTime;
        private TextView mNotes;

        private PinViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.layout);
            mTime = itemView.findViewById(R.id.time);
            mNotes = itemView.findViewById(R.id.notes);
        }
    }

    private static class NotesViewHolder extends RecyclerView.ViewHolder {
        private TextView mNotes;
        private EditText mNotesEt;

        private NotesViewHolder(View itemView) {
            super(itemView);
            mNotes = itemView.findViewById(R.id.notes);
            mNotesEt = itemView.findViewById(R.id.notes_et);
        }
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;
        private TextView mTitle;
        private TextView mSubtitle;

        private TitleViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.icon);
            mTitle = itemView.findViewById(R.id.title);
            mSubtitle = itemView.findViewById(R.id.subtitle);
        }
    }

    /**
     * onNotesEditStarted fires when an owner taps the note; onItemClick gets the key moment's list
     * index and uuid.
     */
    public interface OnItemClickListener {
        void onNotesUpdated(String notes);

        void onNotesEditStarted();

        void onItemClick(int position, String keyMomentId);
    }

    private LayoutInflater mInflater;

    /**
     * These values serve both as view types and as the fixed positions of the notes header, notes
     * row and pins header.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_NOTES = 1;
    private static final int TYPE_PIN = 2;
}
