/*
 * Shows a list of recordings, each row with artwork, title, HTML description, an "n/total"
 * counter, play/pause, a seek bar with remaining time and prev/next buttons, and hands taps to an
 * OnItemClickListener. When play is tapped, the adapter remembers that row's views and the item's
 * uuid. The host's player then pushes state back through updateProgress and updateBufferState,
 * which write straight into those remembered views. onBindViewHolder moves or clears the
 * remembered views as rows are recycled, and resetRecordings clears every item's play flag.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.components.CustomFontTextView;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.PublicCollection_Recording_Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PublicCollectionDetailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity mContext;
    private ArrayList<PublicCollection_Recording_Model> mInspirationRecordingModels;
    /**
     * Views of the row whose play button was last tapped. updateProgress and updateBufferState
     * write into these, and onBindViewHolder re-points or nulls them as rows are recycled.
     */
    private ImageButton mCurrentPlayPauseButton;
    private TextView mCurrentDuration;
    private ProgressBar mCurrentProgressbar;
    private OnItemClickListener mListener;

    private SeekBar mCurrentSeekbar;
    /**
     * Uuid of the last item whose play button was tapped. It outlives recycling, so the item's row
     * can be found again when it is bound later.
     */
    private String mCurrentUuid;

    public PublicCollectionDetailListAdapter(Activity context, ArrayList<PublicCollection_Recording_Model> recordingModels, OnItemClickListener listener) {
        mContext = context;
        mInspirationRecordingModels = recordingModels;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Sets isPlaying to false on every item and rebinds every row, so each row goes back to the
     * play icon.
     */
    public void resetRecordings() {
        try {
            for (PublicCollection_Recording_Model model : mInspirationRecordingModels) {
                model.isPlaying = false;
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The seek bar max is the item's duration in milliseconds. With max 90000 and progress 30000,
     * the label becomes "-01:00". Before any play tap the seek bar reference is null and the call
     * does nothing.
     */
    public void updateProgress(int progress) {
        try {
            if (mCurrentSeekbar == null) {
                return;
            }
            mCurrentSeekbar.setProgress(progress);
            int remaining = mCurrentSeekbar.getMax() - progress;
            mCurrentDuration.setText(calculateRemainingDuration(remaining));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * While buffering, a spinner replaces the play button; INVISIBLE keeps the button's space in
     * the layout. If no row has been tapped yet, the references are null and the resulting
     * exception is recorded to Crashlytics instead of thrown.
     */
    public void updateBufferState(boolean isReady) {
        try {
            if (isReady) {
                mCurrentProgressbar.setVisibility(View.GONE);
                mCurrentPlayPauseButton.setVisibility(View.VISIBLE);
            } else {
                mCurrentProgressbar.setVisibility(View.VISIBLE);
                mCurrentPlayPauseButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Takes milliseconds. Minutes come straight from the millisecond count and seconds are what is
     * left of the whole seconds. For example, 125000 gives 125 s, 2 min and 5 s, so "-02:05".
     * Minutes are not capped, so 100 minutes or more prints three digits.
     */
    private String calculateRemainingDuration(int progress) {
        int total_time_in_seconds = progress / 1000;
        int minutes = progress / 60000;
        int seconds = total_time_in_seconds - (minutes * 60);
        String actual_min;
        String actual_sec;

        if (minutes < 10) {
            actual_min = "0" + String.valueOf(minutes);
        } else {
            actual_min = String.valueOf(minutes);
        }

        if (seconds < 10) {
            actual_sec = "0" + String.valueOf(seconds);
        } else {
            actual_sec = String.valueOf(seconds);
        }

        return "-" + actual_min + ":" + actual_sec;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_public_collection_detail, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PublicCollection_Recording_Model inspirationRecordModel = mInspirationRecordingModels.get(position);
        ItemViewHolder vh = (ItemViewHolder) holder;

        // A recycled row no longer belongs to the item that was last played.
        if (vh.seekBar == mCurrentSeekbar) {
            mCurrentPlayPauseButton = null;
            mCurrentProgressbar = null;
            mCurrentDuration = null;
            mCurrentSeekbar = null;
        }
        // Re-attach the remembered views when this row now shows the played item, so progress
        // lands on the visible row. Clearing first means a row rebound to that same item ends up
        // current again.
        if (mCurrentUuid != null && TextUtils.equals(mCurrentUuid, inspirationRecordModel.uuid)) {
            mCurrentPlayPauseButton = vh.playPause;
            mCurrentProgressbar = vh.progressBar;
            mCurrentDuration = vh.duration;
            mCurrentSeekbar = vh.seekBar;
        }

        // Clearing the image keeps a recycled row from showing the previous item's artwork.
        if (!TextUtils.isEmpty(inspirationRecordModel.imageUrl)) {
            Picasso.with(mContext).load(inspirationRecordModel.imageUrl).into(vh.preview_iv);
        } else {
            vh.preview_iv.setImageDrawable(null);
        }
        vh.title.setText(inspirationRecordModel.title);

        if (!TextUtils.isEmpty(inspirationRecordModel.description)) {
            Spanned description = null;
            // From API 24 fromHtml needs a flags argument; legacy mode matches the older
            // single-argument behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                description = Html.fromHtml(inspirationRecordModel.description, Html.FROM_HTML_MODE_LEGACY);
            } else {
                description = Html.fromHtml(inspirationRecordModel.description);
            }
            vh.description.setText(description);
            // Without a movement method, links in the HTML would render but not respond to taps.
            vh.description.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            vh.description.setText(null);
        }

        // Third of ten items shows "3/10".
        vh.counter.setText((position + 1) + "/" + mInspirationRecordingModels.size());

        // Every bind resets the icon to play without looking at isPlaying; only a tap switches it
        // to pause.
        vh.playPause.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
        vh.playPause.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops the parent list from taking over the gesture. Returning false still lets
                // the click listener fire.
                vh.controlLayout.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        vh.playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping makes this row the target for later progress and buffer updates.
                mCurrentPlayPauseButton = vh.playPause;
                mCurrentProgressbar = vh.progressBar;
                mCurrentDuration = vh.duration;
                mCurrentSeekbar = vh.seekBar;
                mCurrentUuid = inspirationRecordModel.uuid;

                // Only the local flag and icon are toggled here; starting or pausing playback is
                // left to the listener.
                inspirationRecordModel.isPlaying = !inspirationRecordModel.isPlaying;

                if (inspirationRecordModel.isPlaying) {
                    vh.playPause.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_pause_white_24dp));
                } else {
                    vh.playPause.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                }

                Log.d("###PC", "Recording Clicked " + inspirationRecordModel.uuid);
                mListener.onPlayRecording(inspirationRecordModel.uuid);
            }
        });

        vh.controlLayout.setClickable(true);
        vh.controlLayout.setFocusable(true);

        // Returning true consumes every touch on the control area, so taps between the buttons
        // reach neither the row nor the parent.
        vh.controlLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                vh.controlLayout.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

        // Before playback the label shows the full duration as remaining time, in the same
        // minus-sign format.
        vh.duration.setText(calculateRemainingDuration(inspirationRecordModel.duration));
        vh.seekBar.setProgress(0);
        // Setting max to the duration keeps seek bar units in milliseconds, matching
        // updateProgress and calculateRemainingDuration.
        vh.seekBar.setMax(inspirationRecordModel.duration);

        vh.seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                vh.controlLayout.getParent().requestDisallowInterceptTouchEvent(true);
                // Returns false so the seek bar still handles the drag after the parent is told
                // not to intercept.
                return false;
            }
        });

        vh.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final position at the end of a drag is reported; intermediate changes
                // are ignored.
                mListener.onSeekbarStopTrackingTouch(seekBar.getProgress());
            }
        });

        Log.d("##PC", "Set Seekbar 0 " + position);

        // First row hides prev and last row hides next; a one-item list hides both.
        if (position == 0) {
            vh.prev.setVisibility(View.GONE);
        } else {
            vh.prev.setVisibility(View.VISIBLE);
        }

        if (position == getItemCount() - 1) {
            vh.next.setVisibility(View.GONE);
        } else {
            vh.next.setVisibility(View.VISIBLE);
        }

        vh.prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured when the row was bound.
                mListener.onPrev(position);
            }
        });

        vh.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onNext(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mInspirationRecordingModels.size();
    }

    /**
     * Callbacks to the host: play toggles by uuid, seek-end position in milliseconds, and
     * prev/next with the tapped row's position.
     */
    public interface OnItemClickListener {
        void onPlayRecording(String uuid);

        void onSeekbarStopTrackingTouch(int duration);

        void onPrev(int position);

        void onNext(int position);
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView preview_iv;
        private ImageButton playPause;
        private ProgressBar progressBar;
        private CustomFontTextView title;
        private RelativeLayout controlLayout;
        private TextView duration;
        private TextView counter;
        private CustomFontTextView description;
        private SeekBar seekBar;
        private ImageButton prev;
        private ImageButton next;

        private ItemViewHolder(View itemView) {
            super(itemView);
            preview_iv = itemView.findViewById(R.id.preview_iv);
            playPause = itemView.findViewById(R.id.play_pause);
            progressBar = itemView.findViewById(R.id.progressBar);
            title = itemView.findViewById(R.id.title);
            controlLayout = itemView.findViewById(R.id.control_layout);
            duration = itemView.findViewById(R.id.duration);
            seekBar = itemView.findViewById(R.id.seekbar);
            counter = itemView.findViewById(R.id.counter);
            description = itemView.findViewById(R.id.description);
            prev = itemView.findViewById(R.id.prev);
            next = itemView.findViewById(R.id.next);

            // Dark colours are applied only when a holder is created. Light mode keeps the
            // layout's own colours.
            if (DataHandler.IS_DARK_MODE) {
                title.setTextColor(Color.parseColor("#ffffff"));
                description.setTextColor(Color.parseColor("#7f838b"));
                prev.setImageTintList(ColorStateList.valueOf(Color.parseColor("#7f838b")));
                next.setImageTintList(ColorStateList.valueOf(Color.parseColor("#7f838b")));
            }
        }
    }

    /**
     * Assigned once in the constructor from the given activity.
     */
    private LayoutInflater mInflater;
}
