/*
 * Builds a confirmation whose message switches to the shared-collection text when the album is
 * shared. On OK it asks AlbumHandler.deleteAlbum to remove the collection. For a shared album, the
 * view swaps from mDeleteLayout to mLoadingLayout and mIsLoading is set. The EventBus
 * subscription, opened in onStart and closed in onStop, then delivers the outcome on the main
 * thread, which either dismisses the dialog or calls showError. Events posted while the dialog is
 * stopped are not received by it.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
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

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_LoadingFailed;
import com.brisanex.audiorecorder.events.Event_LoadingFinished;
import com.brisanex.audiorecorder.models.Album_Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Confirms deleting a collection. A private collection is deleted at once and the dialog closes;
 * a shared one is deleted through the server, so the dialog shows progress until
 * Event_LoadingFinished or Event_LoadingFailed arrives. It extends the platform
 * android.app.DialogFragment, not the AndroidX one.
 */
public class DeleteCollectionDialogFragment extends DialogFragment {

    /**
     * Looked up once in onCreateView, then switched by the OK handler and by showError.
     */
    private View mDeleteLayout;
    private View mLoadingLayout;
    private ProgressBar mProgressBar;
    private TextView mLoadingText;
    private TextView mErrorText;

    /**
     * True only while waiting for the server, so loading events posted by other operations don't
     * close the confirmation.
     */
    private boolean mIsLoading = false;

    public static DeleteCollectionDialogFragment newInstance(String collectionId) {
        DeleteCollectionDialogFragment dialogFragment = new DeleteCollectionDialogFragment();

        Bundle args = new Bundle();
        args.putString("collectionId", collectionId);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_delete_collection, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        mDeleteLayout = v.findViewById(R.id.delete_layout);
        mLoadingLayout = v.findViewById(R.id.loading_layout);
        mProgressBar = v.findViewById(R.id.loading_progressbar);
        mLoadingText = v.findViewById(R.id.loading_text);
        mErrorText = v.findViewById(R.id.error_text);
        TextView title = v.findViewById(R.id.title);
        TextView message = v.findViewById(R.id.message);
        TextView cancelButton = v.findViewById(R.id.button_cancel);
        TextView okButton = v.findViewById(R.id.button_ok);

        // Only the id is captured; the album itself is fetched again when OK is tapped.
        final String collectionId = getArguments().getString("collectionId");

        // A missing album keeps the layout's default message.
        Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(collectionId);
        if (albumModel != null && albumModel.isSharedCollection) {
            message.setText(R.string.delete_collection_dialog_message_shared);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-read on click because the map can change while the dialog is open. If the id
                // is gone there is nothing to delete, and the dialog just closes.
                Album_Model album = DataHandler.getInstance().getAlbumModels().get(collectionId);
                if (album == null) {
                    dismiss();
                    return;
                }

                // Same rule as AlbumHandler.deleteAlbum: only a shared collection is deleted
                // through the server and answered by a loading event.
                if (album.isSharedCollection) {
                    mIsLoading = true;
                    // INVISIBLE, not GONE, keeps the confirmation's space in the layout while the
                    // loading layout is shown.
                    mDeleteLayout.setVisibility(View.INVISIBLE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    // If deleteAlbum throws, the progress is replaced by the error text at once.
                    // mIsLoading stays true, so a later loading event can still update or close
                    // the dialog.
                    try {
                        AlbumHandler.getInstance().deleteAlbum(collectionId);
                    } catch (Exception e) {
                        Log.e("DEBUG", "Collection could not be deleted " + e.getMessage());
                        FirebaseCrashlytics.getInstance().recordException(e);
                        showError(e.getMessage());
                    }
                } else {
                    // A private collection gets no result event, so the dialog closes right after
                    // the call, even if the call threw. The failure is only logged and reported.
                    try {
                        AlbumHandler.getInstance().deleteAlbum(collectionId);
                    } catch (Exception e) {
                        Log.e("DEBUG", "Collection could not be deleted " + e.getMessage());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The card, title, message and cancel button are recolored. darkGray and black share a
        // card color, and other variants keep the layout's card background.
        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = v.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1e162d"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            }

            title.setTextColor(Color.parseColor("#ffffff"));
            message.setTextColor(Color.parseColor("#7f838b"));
            cancelButton.setTextColor(Color.parseColor("#ffffff"));
        }

        return v;
    }

    /**
     * Leaves the loading layout visible but swaps the progress bar and loading text for the error
     * text. A null message is passed as "" so the string resource still gets its argument.
     */
    private void showError(String errorMessage) {
        mProgressBar.setVisibility(View.GONE);
        mLoadingText.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(getString(R.string.delete_collection_dialog_error, errorMessage == null ? "" : errorMessage));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop so the subscriber methods only run while the dialog
        // is started. EventBus throws if the same object is registered twice, so the pairing must
        // stay balanced.
        EventBus.getDefault().register(this);

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // For example, at density 2.0 and a width of 1080 px the dialog is 1008 px wide;
            // height wraps the content.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadingFinished(Event_LoadingFinished event_loadingFinished) {
        // Ignores finish events when no shared delete from this dialog is pending.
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
        // Clearing the flag means a later finish event no longer closes the dialog, so it stays on
        // the error text.
        if (!mIsLoading) return;
        mIsLoading = false;
        showError(event_loadingFailed.errorMessage);
    }
}
