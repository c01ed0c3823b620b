/*
 * A RelativeLayout that shows one recording's notes and key moments in a vertical list, with a
 * horizontal, page-snapping strip of key-moment cards and indicator dots on top. Tapping a row
 * opens the strip at that row's index. When a swipe settles, the dots are recoloured and the
 * centred moment's id goes to the listener. mIsOwnRecording picks where the cards come from:
 * RecordingHandler's key moments, or the list passed to showSharedRecordingData. It also decides
 * whether Done saves the note. Callbacks use mListener and mFragmentManager unchecked, so both
 * setters must run before the user can tap.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.adapters.RecordingContentListAdapter;
import com.brisanex.audiorecorder.adapters.RecordingPinDetailsListAdapter;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.RecordingHandler;
import com.brisanex.audiorecorder.fragments.dialogs.DeleteKeyMomentDialogFragment;
import com.brisanex.audiorecorder.helpers.CustomBounceInterpolator;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class RecordingContent extends RelativeLayout {

    /**
     * Callbacks out to the hosting screen, keyed by key-moment id; the host persists notes and
     * reacts to selection, playback and edit start.
     */
    public interface RecordingContentListener {
        void changeSelectedPinDetail(String keyMomentId);
        void showPinDetailsList(String keyMomentId);
        void hidePinDetailsList();
        void updateKeyMomentNote(String keyMomentId, String keyMomentNote);
        void updateRecordingNotes(String notes);
        void recordingNotesEditStarted();
        void onKeyMomentPlayClicked(String keyMomentId);
    }

    private Context mContext;
    private FragmentManager mFragmentManager;
    private RecyclerView mContentRecyclerView;
    private RecordingContentListAdapter mContentListAdapter;
    private View mEditModeBg;

    //Details pins
    private LinearLayout mDotsLayout;
    /**
     * Holds the same views as mDotsLayout's children and is rebuilt with them each time the strip
     * opens.
     */
    private List<View> mDots = new ArrayList<>();
    private RelativeLayout mPinsDetailsListLayout;
    private RecyclerView mPinsDetailsRecyclerView;
    private RecordingPinDetailsListAdapter mPinsDetailsAdapter;

    private RecordingContentListener mListener;

    /**
     * Starts true; showSharedRecordingData sets it false and showRecordingData sets it true again.
     */
    private boolean mIsOwnRecording = true;
    /**
     * Assigned by reference in showSharedRecordingData, so the strip shows whatever that caller's
     * list holds when it opens.
     */
    private ArrayList<KeyMoment_Model> mSharedKeyMomentModels = new ArrayList<>();

    public RecordingContent(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public RecordingContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public RecordingContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setListener(RecordingContentListener listener) {
        mListener = listener;
    }

    public boolean isPinsDetailsListVisible() {
        // Checks the RecyclerView, not its container; hidePinsDetailsList sets GONE only when its
        // 160 ms animation ends, so this stays true during the hide.
        return mPinsDetailsRecyclerView.getVisibility() == View.VISIBLE;
    }

    public void setIsRecordingOngoing(boolean isRecordingOngoing) {
        mPinsDetailsAdapter.setIsRecordingOngoing(isRecordingOngoing);
    }

    public void setContentListPadding(int padding) {
        // Only the top padding varies; the bottom is a fixed 16dp converted to pixels and the
        // sides are zero.
        mContentRecyclerView.setPadding(0, padding, 0, DataHandler.getInstance().dpToPx(16));
    }

    private void init(AttributeSet set) {
        // Attaches the inflated layout to this view; every findViewById below depends on it.
        inflate(getContext(), R.layout.recording_content, this);

        mContentRecyclerView = findViewById(R.id.content_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mContentRecyclerView.setLayoutManager(layoutManager);
        // The adapter starts with the UUID RecordingHandler holds at construction; later
        // recordings arrive through updateKeyMoments.
        mContentListAdapter = new RecordingContentListAdapter(mContext, RecordingHandler.getInstance().getRecordingUUID(), new RecordingContentListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String keyMomentId) {
                // The host is told before the strip opens; a null listener throws here.
                mListener.showPinDetailsList(keyMomentId);
                showPinsDetailsList(position);
            }

            @Override
            public void onNotesEditStarted() {
                mListener.recordingNotesEditStarted();
            }

            @Override
            public void onNotesUpdated(String notes) {
                mListener.updateRecordingNotes(notes);
            }
        });
        mContentRecyclerView.setAdapter(mContentListAdapter);

        // Details pins
        mDotsLayout = findViewById(R.id.dots_layout);
        mPinsDetailsListLayout = findViewById(R.id.pins_details_list_layout);
        mPinsDetailsRecyclerView = findViewById(R.id.pins_recycler_view);
        final LinearLayoutManager pinsLayoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        mPinsDetailsRecyclerView.setLayoutManager(pinsLayoutManager);
        // Starts empty; showPinsDetailsList fills it with the chosen moment list each time it
        // opens.
        mPinsDetailsAdapter = new RecordingPinDetailsListAdapter(mContext, new ArrayList<>(), new RecordingPinDetailsListAdapter.OnItemClickListener() {
            @Override
            public void onNoteUpdated(String keyMomentId, String note) {
                mListener.updateKeyMomentNote(keyMomentId, note);
                // Keeps the content list in step with the edited card without reloading it.
                mContentListAdapter.updateKeyMomentNote(keyMomentId, note);
            }

            @Override
            public void onDoneClicked(String keyMomentId, String note) {
                // The strip closes for both kinds of recording, but only an own recording saves
                // the note; for a shared one the edit is dropped.
                hidePinsDetailsList();
                mListener.hidePinDetailsList();
                if (mIsOwnRecording) {
                    mListener.updateKeyMomentNote(keyMomentId, note);
                    mContentListAdapter.updateKeyMomentNote(keyMomentId, note);
                }
            }

            @Override
            public void onDeleteClicked(String momentId) {
                DeleteKeyMomentDialogFragment dialog = DeleteKeyMomentDialogFragment.newInstance(momentId);
                // Needs setFragmentManager to have run first.
                dialog.show(mFragmentManager, "dialog");
            }

            @Override
            public void onPlayClicked(String momentId) {
                mListener.onKeyMomentPlayClicked(momentId);
            }
        });
        // Snapping settles one card at a time, so the first completely visible position in the
        // scroll listener is the card in view.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mPinsDetailsRecyclerView);
        mPinsDetailsRecyclerView.setAdapter(mPinsDetailsAdapter);
        mPinsDetailsRecyclerView.setVisibility(GONE);
        mPinsDetailsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Gives RecyclerView.NO_POSITION (-1) when no card is fully visible; then no
                    // dot matches and every dot turns gray.
                    int currentPosition = pinsLayoutManager.findFirstCompletelyVisibleItemPosition();
                    // Dot i matches card i because showPinsDetailsList builds both from the same
                    // list in the same order.
                    for (int i=0; i < mDotsLayout.getChildCount(); i++) {
                        View dot = mDotsLayout.getChildAt(i);
                        if (i == currentPosition) {
                            dot.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.colorPrimary));
                        } else {
                            dot.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.light_gray));
                        }
                    }
                    mListener.changeSelectedPinDetail(mPinsDetailsAdapter.getKeyMomentIdAtPosition(currentPosition));
                }
            }
        });

        mEditModeBg = findViewById(R.id.edit_mode_bg);
    }

    public void switchToDarkMode() {
        View headerBg = findViewById(R.id.header_bg);

        // Any variant other than these three leaves both backgrounds as they were, but the rows
        // are still rebound below.
        if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
            headerBg.setBackgroundColor(Color.parseColor("#cc16191e"));
            mEditModeBg.setBackgroundColor(Color.parseColor("#cc16191e"));
        } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
            headerBg.setBackgroundColor(Color.parseColor("#cc0a0018"));
            mEditModeBg.setBackgroundColor(Color.parseColor("#cc0a0018"));
        } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
            headerBg.setBackgroundColor(Color.parseColor("#cc000000"));
            mEditModeBg.setBackgroundColor(Color.parseColor("#cc000000"));
        }

        // Rebinds every row so list items are redrawn after the theme change.
        mContentListAdapter.notifyDataSetChanged();
    }

    public void switchToLightMode() {
        View headerBg = findViewById(R.id.header_bg);

        // "#cc…" is ARGB with alpha 0xcc, about 80% opaque, the same as the dark variants.
        headerBg.setBackgroundColor(Color.parseColor("#ccffffff"));
        mEditModeBg.setBackgroundColor(Color.parseColor("#ccffffff"));

        mContentListAdapter.notifyDataSetChanged();
    }

    private void showPinsDetailsList(int position) {
        // This empty list is replaced in both branches.
        ArrayList<KeyMoment_Model> moments = new ArrayList<>();
        if (mIsOwnRecording) {
            moments = RecordingHandler.getInstance().getKeyMoments();
        } else {
            moments = mSharedKeyMomentModels;
        }
        // Leaves the strip closed when the index has no moment in the chosen list, e.g. position 5
        // with 5 moments.
        if (position >= moments.size()) {
            return;
        }
        // With shareInterpolator true, both children use the bounce interpolator and the set's 660
        // ms; fillAfter keeps the end frame.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        animationSet.setDuration(660);
        animationSet.setInterpolator(new CustomBounceInterpolator());
        // Slides up from 100px below while growing from 80% about the parent's centre.
        animationSet.addAnimation(new TranslateAnimation(0f, 0f, 100f, 0f));
        animationSet.addAnimation(new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f));
        mPinsDetailsListLayout.startAnimation(animationSet);

        // The data is set before the view becomes visible and scrolls, so scrollToPosition targets
        // the new list.
        mPinsDetailsAdapter.updateKeyMoments(moments);
        mPinsDetailsRecyclerView.setVisibility(VISIBLE);
        mPinsDetailsRecyclerView.scrollToPosition(position);

        mDotsLayout.setVisibility(VISIBLE);
        // Clears dots from an earlier opening, so they don't pile up.
        mDotsLayout.removeAllViews();
        mDots.clear();
        // One dot per moment; with 4 moments and position 2, the third dot gets colorPrimary and
        // the rest light gray.
        for (int i=0; i < moments.size(); i++) {
            View dot = new View(mContext);
            dot.setBackground(mContext.getDrawable(R.drawable.shape_circle));
            if (i == position) {
                dot.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.colorPrimary));
            } else {
                dot.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.light_gray));
            }
            // An 8dp circle with 6dp margins on each side takes 20dp per dot.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DataHandler.getInstance().dpToPx(8), DataHandler.getInstance().dpToPx(8));
            lp.setMarginStart(DataHandler.getInstance().dpToPx(6));
            lp.setMarginEnd(DataHandler.getInstance().dpToPx(6));
            dot.setLayoutParams(lp);
            mDotsLayout.addView(dot);
            mDots.add(dot);
        }

        // The dots fade in over 100 ms after a 100 ms delay, so they appear while the cards are
        // still bouncing in.
        AlphaAnimation dotsAlpha = new AlphaAnimation(0f, 1f);
        dotsAlpha.setDuration(100);
        dotsAlpha.setStartOffset(100);
        dotsAlpha.setInterpolator(new LinearInterpolator());
        mDotsLayout.startAnimation(dotsAlpha);
    }

    public void deleteKeyMoment(String keyMomentId) {
        // Removes the row, then closes the strip so no card for the deleted moment stays in view.
        mContentListAdapter.deleteKeyMoment(keyMomentId);
        hidePinsDetailsList();
    }

    public void updateKeyMoments(String recordingUUID, ArrayList<KeyMoment_Model> keyMoments) {
        mContentListAdapter.updateKeyMoments(recordingUUID, keyMoments);
    }

    public void updateKeyMomentPosition(int from, int to) {
        mContentListAdapter.updateKeyMomentPosition(from, to);
    }

    public void updateSelectedKeyMoment(String keyMomentId) {
        // Closes an open strip before the selection moves so the cards don't show a stale moment.
        if (isPinsDetailsListVisible()) {
            hidePinsDetailsList();
        }
        mContentListAdapter.updateSelectedKeyMoment(keyMomentId);
    }

    public void selectKeyMoment(String keyMomentId) {
        // The row index in the content adapter is used directly as the card index; -1 means the id
        // isn't listed and nothing opens.
        int index = mContentListAdapter.getKeyMomentPosition(keyMomentId);
        if (index == -1) {
            return;
        }
        showPinsDetailsList(index);
    }

    public void showSharedRecordingData(String recordingUUID, ArrayList<KeyMoment_Model> keyMoments, String recordingNotes) {
        // The shared list and flag must be set before rows rebuild so later taps read the shared
        // moments.
        mSharedKeyMomentModels = keyMoments;
        mIsOwnRecording = false;
        mContentListAdapter.setIsOwnRecording(false);
        mPinsDetailsAdapter.setIsOwnRecording(mIsOwnRecording);
        mContentListAdapter.setRecordingNote(recordingNotes);
        updateKeyMoments(recordingUUID, keyMoments);
    }

    public void showRecordingData(String uuid, ArrayList<KeyMoment_Model> keyMoments) {
        mIsOwnRecording = true;
        mContentListAdapter.setIsOwnRecording(true);
        mPinsDetailsAdapter.setIsOwnRecording(mIsOwnRecording);
        // The notes come from RecordingHandler's current recording model, not from the arguments.
        mContentListAdapter.setRecordingNote(RecordingHandler.getInstance().getRecordingModel().description);
        updateKeyMoments(uuid, keyMoments);
    }

    public void hidePinsDetailsList() {
        // The dots vanish at once; the cards animate out and their RecyclerView goes GONE only at
        // the end.
        mDotsLayout.setVisibility(GONE);
        AnimationSet animationSet = new AnimationSet(true);
        // No fillAfter here, but the RecyclerView is hidden when the animation ends.
        animationSet.setDuration(160);
        animationSet.setInterpolator(new AccelerateInterpolator());
        animationSet.addAnimation(new TranslateAnimation(0f, 0f, 0f, 50f));
        animationSet.addAnimation(new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f));
        animationSet.addAnimation(new AlphaAnimation(1f, 0f));
        mPinsDetailsListLayout.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the RecyclerView is hidden; mPinsDetailsListLayout itself keeps its
                // visibility.
                mPinsDetailsRecyclerView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void showEditModeFader() {
        // Shows the translucent layer coloured by switchToDarkMode and switchToLightMode.
        mEditModeBg.setVisibility(VISIBLE);
    }

    public void hideEditModeFader() {
        mEditModeBg.setVisibility(GONE);
    }

    public void finishEditMetadata() {
        try {
            // Row 1 is taken as the one holding notes_et; if it isn't laid out or lacks that view,
            // the exception is reported to Crashlytics and nothing is saved.
            View titleView = mContentRecyclerView.getLayoutManager().findViewByPosition(1);
            EditText notesET = titleView.findViewById(R.id.notes_et);
            // Saves through RecordingHandler and also updates the adapter's copy, so a rebind
            // shows the new text.
            RecordingHandler.getInstance().updateRecordingNotes(notesET.getText().toString());
            mContentListAdapter.setRecordingNote(notesET.getText().toString());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // Runs whether or not the save succeeded, so the keyboard always closes.
        InputMethodManager imm =  (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mContentRecyclerView.getWindowToken(), 0);
        // Rebinds the notes row so it leaves edit state and shows the stored note.
        mContentListAdapter.notifyItemChanged(1);
    }

}
