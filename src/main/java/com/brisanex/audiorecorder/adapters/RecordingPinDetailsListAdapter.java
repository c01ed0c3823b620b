/*
 * Shows a recording's pins as cards in a RecyclerView, each with a title built from the pin's
 * timestamp and an editable note. The caller supplies the list, a listener and two flags: whether
 * the recording belongs to the user and whether it is still being recorded. Each bind reads those
 * flags and the active subscription tier to decide what can be edited, deleted or played. Every
 * user action goes to the listener with the pin's uuid. The flag setters do not refresh the list,
 * so their values only reach cards bound after the call.
 */
package com.brisanex.audiorecorder.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.fragments.dialogs.PremiumFeatureDialogFragment;
import com.brisanex.audiorecorder.models.KeyMoment_Model;

import java.util.ArrayList;

public class RecordingPinDetailsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<KeyMoment_Model> mKeyMomentModels;

    /**
     * Defaults to true, so note editing and the delete button are on unless the caller turns them
     * off.
     */
    private boolean mIsOwnRecording = true;
    private boolean mIsRecordingOngoing = false;

    private OnItemClickListener mListener;

    /**
     * Every callback identifies the pin by its uuid; the two note callbacks also pass the note
     * text as currently typed.
     */
    public interface OnItemClickListener {
        void onDeleteClicked(String uuid);
        void onPlayClicked(String uuid);
        void onDoneClicked(String uuid, String note);
        void onNoteUpdated(String keyMomId, String note);
    }

    public RecordingPinDetailsListAdapter(Context context, ArrayList<KeyMoment_Model> keyMoments, OnItemClickListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mKeyMomentModels = keyMoments;
        mListener = listener;
    }

    /**
     * Does not call notifyDataSetChanged, so cards already on screen keep the old state until they
     * are bound again.
     */
    public void setIsOwnRecording(boolean isOwnRecording) {
        mIsOwnRecording = isOwnRecording;
    }

    public void setIsRecordingOngoing(boolean isRecordingOngoing) {
        mIsRecordingOngoing = isRecordingOngoing;
    }

    /**
     * Returns null for NO_POSITION or an index past the end. For example, position 3 with three
     * pins gives null.
     */
    public String getKeyMomentIdAtPosition(int position) {
        if (position != RecyclerView.NO_POSITION && position < mKeyMomentModels.size())
            return mKeyMomentModels.get(position).uuid;
        else
            return null;
    }

    /**
     * Keeps the given list reference and redraws every card, since no finer change information is
     * available.
     */
    public void updateKeyMoments(ArrayList<KeyMoment_Model> keyMoments) {
        mKeyMomentModels = keyMoments;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.list_item_pin_details_card, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) vh;
        KeyMoment_Model curKeyMomentModel = mKeyMomentModels.get(position);

        // The timestamp is in milliseconds and formatElapsedTime takes seconds. For example, 75500
        // ms becomes 75 s, shown as "01:15".
        viewHolder.mTitle.setText(mContext.getString(R.string.generic_pin_at, DateUtils.formatElapsedTime(curKeyMomentModel.timestamp / 1000)));
        viewHolder.mNote.setText(curKeyMomentModel.note);

        // Listeners are set again on every bind because holders are recycled. Each one captures
        // this position's pin, so it reports the right uuid.
        viewHolder.mNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mListener.onNoteUpdated(curKeyMomentModel.uuid, viewHolder.mNote.getText().toString());
                }

                // Returning false leaves the done action to the default editor handling after the
                // note is reported.
                return false;
            }
        });

        viewHolder.mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before reporting the note, so it closes whatever the
                // listener does next.
                InputMethodManager imm = (InputMethodManager)viewHolder.mNote.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(viewHolder.mNote.getWindowToken(), 0);

                mListener.onDoneClicked(curKeyMomentModel.uuid, viewHolder.mNote.getText().toString());
            }
        });

        viewHolder.mPlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPlayClicked(curKeyMomentModel.uuid);
            }
        });

        // Both branches set the enabled state and visibility, so a recycled card does not keep
        // another pin's state. The delete listener is only attached when the button is shown.
        if (mIsOwnRecording) {
            viewHolder.mNote.setEnabled(true);
            viewHolder.mDeleteLayout.setVisibility(View.VISIBLE);
            viewHolder.mDeleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onDeleteClicked(curKeyMomentModel.uuid);
                }
            });
        } else {
            viewHolder.mNote.setEnabled(false);
            viewHolder.mDeleteLayout.setVisibility(View.GONE);
        }

        // Runs after the ownership check, so for this tier the note is disabled even on the user's
        // own recording. The overlay takes taps that lead to the premium dialog.
        if (UserInfoHandler.getInstance().activeSubscriptionTierId.contains("strict-feature-free")) {
            viewHolder.mNote.setEnabled(false);
            viewHolder.mLimitLayer.setVisibility(View.VISIBLE);

            viewHolder.mLimitLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PremiumFeatureDialogFragment premiumFeatureDialogFragment =
                            PremiumFeatureDialogFragment.newInstance("");
                    // The cast requires the adapter's context to be a FragmentActivity.
                    premiumFeatureDialogFragment.show(
                            ((FragmentActivity) mContext).getSupportFragmentManager(),
                            "dialog");

                    // Records which tier hit the limit, with "pinNote" as the feature.
                    AnalyticsHandler.getInstance().logFeatureLimitHit(UserInfoHandler.getInstance().activeSubscriptionTierId,
                            "pinNote");
                }
            });
        }

        // While recording is ongoing the play button is hidden, so onPlayClicked can only fire for
        // a finished recording.
        if (mIsRecordingOngoing)
            viewHolder.mPlayLayout.setVisibility(View.GONE);
        else
            viewHolder.mPlayLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mKeyMomentModels.size();
    }

    /**
     * Looks up the card's views once per holder, so binds reuse them instead of searching the
     * layout again.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;
        private TextView mTitle;
        private EditText mNote;
        private TextView mDone;
        private RelativeLayout mDeleteLayout;
        private RelativeLayout mPlayLayout;
        private View mLimitLayer;

        private ItemViewHolder(View itemView) {
            super(itemView);
            mCardView = itemView.findViewById(R.id.card_view);
            mDone = itemView.findViewById(R.id.done);
            mTitle = itemView.findViewById(R.id.title);
            mNote = itemView.findViewById(R.id.note_et);
            // The done action together with single-line text input makes the keyboard show a done
            // key, which is the action the editor listener reports.
            mNote.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mNote.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            mLimitLayer = itemView.findViewById(R.id.limit_layer);
            mPlayLayout = itemView.findViewById(R.id.play_layout);
            mDeleteLayout = itemView.findViewById(R.id.delete_layout);

            // Colours are applied once when the holder is created, so changing the dark-mode
            // setting only affects holders created afterwards. The darkGray and black variants get
            // the same background, and any other variant keeps the layout's default.
            if (DataHandler.IS_DARK_MODE) {
                mDone.setTextColor(Color.parseColor("#ffffff"));
                mTitle.setTextColor(Color.parseColor("#ffffff"));
                mNote.setTextColor(Color.parseColor("#e6e6e6"));
                mNote.setHintTextColor(Color.parseColor("#7f838b"));

                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray"))
                    mCardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo"))
                    mCardView.setCardBackgroundColor(Color.parseColor("#1e162d"));
                else if (DataHandler.DARK_MODE_VARIANT.equals("black"))
                    mCardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            }
        }
    }
}
