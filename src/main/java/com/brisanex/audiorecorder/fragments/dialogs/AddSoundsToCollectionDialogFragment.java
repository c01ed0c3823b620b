/*
 * Reads the album and the sorted recordings from DataHandler once in onCreateView. It builds a
 * flat list of date-header and recording rows and hands it to
 * AddRecordingsToCollectionListAdapter, whose selection callback replaces mSelectedRecordingIds
 * and refreshes OK. OK calls addSelectedRecordings, which copies the selection and passes it to
 * AlbumHandler. On the contribution path it swaps the add layout for the loading layout and sets
 * mIsLoading. The EventBus subscribers, registered between onStart and onStop, end that wait, and
 * they ignore events that arrive while mIsLoading is false.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.adapters.AddRecordingsToCollectionListAdapter;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_LoadingFailed;
import com.brisanex.audiorecorder.events.Event_LoadingFinished;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.RecordingListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Lists the user's own recordings, grouped under date rows, and adds the selected ones to a
 * collection. Adding to a shared collection owned by someone else goes through the server, so the
 * dialog then shows progress until Event_LoadingFinished or Event_LoadingFailed arrives; in every
 * other case it closes at once.
 */
public class AddSoundsToCollectionDialogFragment extends DialogFragment {

    private View mAddLayout;
    private View mLoadingLayout;
    private ProgressBar mProgressBar;
    private TextView mLoadingText;
    private TextView mErrorText;
    private TextView mOkButton;

    /**
     * Starts empty, so OK begins disabled. The adapter's callback later replaces it with the
     * adapter's own list.
     */
    private ArrayList<String> mSelectedRecordingIds = new ArrayList<>();

    /**
     * True only while waiting for the server, so loading events posted by other operations don't
     * close the picker.
     */
    private boolean mIsLoading = false;

    /**
     * isSharedCollection only switches the message text. Whether the add goes through the server
     * is decided later from the album itself.
     */
    public static AddSoundsToCollectionDialogFragment newInstance(String albumId, boolean isSharedCollection) {
        AddSoundsToCollectionDialogFragment dialogFragment = new AddSoundsToCollectionDialogFragment();

        Bundle args = new Bundle();
        args.putString("albumId", albumId);
        args.putBoolean("isSharedCollection", isSharedCollection);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_sounds_to_collection, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        mAddLayout = v.findViewById(R.id.add_layout);
        mLoadingLayout = v.findViewById(R.id.loading_layout);
        mProgressBar = v.findViewById(R.id.loading_progressbar);
        mLoadingText = v.findViewById(R.id.loading_text);
        mErrorText = v.findViewById(R.id.error_text);
        TextView message = v.findViewById(R.id.message);
        TextView emptyText = v.findViewById(R.id.empty_text);
        TextView cancelButton = v.findViewById(R.id.button_cancel);
        mOkButton = v.findViewById(R.id.button_ok);
        RecyclerView recyclerView = v.findViewById(R.id.recordings_list);

        final String albumId = getArguments().getString("albumId");
        boolean isSharedCollection = getArguments().getBoolean("isSharedCollection", false);

        if (isSharedCollection) {
            message.setText(R.string.add_sounds_dialog_message_shared);
        }

        Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(albumId);
        ArrayList<RecordingListItem_Model> items = generateListItems();

        // The adapter needs the album, so without it (or without recordings) only a note is shown.
        if (albumModel == null || items.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            // With an album but no recordings, the layout's default empty text stays.
            if (albumModel == null) {
                emptyText.setText(R.string.add_sounds_dialog_album_missing);
            }
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(new AddRecordingsToCollectionListAdapter(getActivity(), albumId, items,
                    new AddRecordingsToCollectionListAdapter.OnItemClickListener() {
                        @Override
                        public void onSelectedRecordingsChanged(ArrayList<String> selectedRecordingsUuids) {
                            // Holds the list the adapter passes, not a copy, which is why
                            // addSelectedRecordings copies it before use.
                            mSelectedRecordingIds = selectedRecordingsUuids;
                            updateOkButton();
                        }
                    }));
        }

        // Sets the initial disabled state. In the empty state the adapter and its callback never
        // exist, so OK stays disabled.
        updateOkButton();

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSelectedRecordings(albumId);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Same dark-mode scheme as the other dialogs: darkGray and black share a card colour, and
        // unknown variants keep the default.
        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = v.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1e162d"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            }

            TextView title = v.findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#ffffff"));
            message.setTextColor(Color.parseColor("#7f838b"));
            emptyText.setTextColor(Color.parseColor("#7f838b"));

            cancelButton.setTextColor(Color.parseColor("#ffffff"));
        }

        return v;
    }

    /**
     * Own recordings, newest first, with a date row (type 0) before each new date and a recording
     * row (type 1) for each recording, as the search results are built.
     */
    private ArrayList<RecordingListItem_Model> generateListItems() {
        ArrayList<RecordingListItem_Model> items = new ArrayList<>();

        // A header is added whenever a recording's date differs from the previous one. Dates A, A,
        // B give header A, rec, rec, header B, rec. Equal dates that are not adjacent would each
        // get their own header.
        String sectionDate = "";
        for (Recording_Model item : DataHandler.getInstance().getSortedRecordingModels()) {
            if (!item.simplifiedDateString.equals(sectionDate)) {
                sectionDate = item.simplifiedDateString;
                items.add(new RecordingListItem_Model(0, null, sectionDate, ""));
            }
            items.add(new RecordingListItem_Model(1, item, null));
        }

        return items;
    }

    private void updateOkButton() {
        boolean hasSelection = mSelectedRecordingIds.size() > 0;
        mOkButton.setEnabled(hasSelection);
        mOkButton.setAlpha(hasSelection ? 1f : 0.4f);
    }

    private void addSelectedRecordings(String albumId) {
        // Fetched again because the album may be gone from the map by now. With no album or no
        // selection, the dialog just closes.
        Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(albumId);
        if (albumModel == null || mSelectedRecordingIds.size() == 0) {
            dismiss();
            return;
        }

        // A copy, so later changes to the adapter's list can't alter what is sent.
        ArrayList<String> recordingIds = new ArrayList<>(mSelectedRecordingIds);

        // Same rule as AlbumHandler.addRecordingsToAlbum: only a shared collection owned by
        // someone else is changed through the server and answered by a loading event.
        boolean isContribution = albumModel.isSharedCollection
                && !albumModel.ownerId.equals(DataHandler.getInstance().getUserId());

        if (isContribution) {
            // The flag is set before the call so that an event posted during or after it is
            // accepted. The add layout stays hidden and the loading layout visible until an event
            // or an exception ends the wait.
            mIsLoading = true;
            mAddLayout.setVisibility(View.INVISIBLE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            try {
                AlbumHandler.getInstance().addRecordingsToAlbum(albumId, recordingIds);
            } catch (Exception e) {
                Log.e("DEBUG", "Adding recordings to collection failed " + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
                showError(e.getMessage());
            }
        } else {
            try {
                AlbumHandler.getInstance().addRecordingsToAlbum(albumId, recordingIds);
            } catch (Exception e) {
                Log.e("DEBUG", "Adding recordings to collection failed " + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            dismiss();
        }
    }

    /**
     * Hides the progress bar and loading text and shows the formatted error. A null message is
     * formatted as empty text, and the add layout stays invisible.
     */
    private void showError(String errorMessage) {
        mProgressBar.setVisibility(View.GONE);
        mLoadingText.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(getString(R.string.add_sounds_dialog_error, errorMessage == null ? "" : errorMessage));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration lasts only from onStart to onStop, so a result posted while the dialog is
        // stopped does not reach it.
        EventBus.getDefault().register(this);

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // Screen width less 36dp of padding, as in the other dialogs. At density 3 on a 1080
            // px screen that is 108 px of padding and a 972 px wide window.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * MAIN delivers on the main thread, so the dialog can be dismissed here whatever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadingFinished(Event_LoadingFinished event_loadingFinished) {
        // Ignores loading events this dialog did not start. Clearing the flag turns a second event
        // into a no-op.
        if (!mIsLoading) return;
        mIsLoading = false;
        // The result can arrive after the state was saved; the dialog must close anyway.
        dismissAllowingStateLoss();
    }

    /**
     * On failure the dialog stays open and shows the error in place of the progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadingFailed(Event_LoadingFailed event_loadingFailed) {
        // Same guard as above. The flag is cleared so a later finish event won't close the dialog
        // over the error shown.
        if (!mIsLoading) return;
        mIsLoading = false;
        showError(event_loadingFailed.errorMessage);
    }
}
