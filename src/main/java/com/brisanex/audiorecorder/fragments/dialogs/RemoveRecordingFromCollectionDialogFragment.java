/*
 * Asks the user to confirm removing one recording from one collection, then requests the removal
 * through AlbumHandler. newInstance stores the collection and recording ids in the fragment
 * arguments, and onCreateView reads them back for the OK button's listener, which does the work.
 * For a shared collection owned by another user, the dialog swaps its confirmation layout for a
 * loading layout and waits for a result event. onStart registers with the default EventBus and
 * onStop unregisters, so the two subscriber methods react only while the fragment is started. Any
 * other collection gets a toast and an immediate dismiss.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_LoadingFailed;
import com.brisanex.audiorecorder.events.Event_LoadingFinished;
import com.brisanex.audiorecorder.models.Album_Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RemoveRecordingFromCollectionDialogFragment extends DialogFragment
{
    /**
     * Confirmation layout. Its visibility also tells onLoadingFinished whether a removal is
     * pending.
     */
    private RelativeLayout mDeleteLayout;
    /**
     * Shown in place of mDeleteLayout while a shared-collection removal waits for its result
     * event.
     */
    private RelativeLayout mLoadingLayout;
    private ProgressBar mProgressBar;
    private TextView mLoadingText;
    /**
     * Only onLoadingFailed makes this visible and fills it. Nothing else in the class touches it.
     */
    private TextView mErrorText;

    /**
     * Title saved when the user confirms, so that onLoadingFinished can name the collection in its
     * toast without looking it up again.
     */
    private String mAlbumTitle;

    /**
     * Build the dialog through this method. onCreateView reads both ids from the arguments bundle,
     * which a bare constructor would leave unset.
     */
    public static RemoveRecordingFromCollectionDialogFragment newInstance(String collectionId, String recordingId)
    {
        RemoveRecordingFromCollectionDialogFragment removeRecordingDialogFragment = new RemoveRecordingFromCollectionDialogFragment();

        Bundle args = new Bundle();
        args.putString("collectionId", collectionId);
        args.putString("recordingId", recordingId);

        removeRecordingDialogFragment.setArguments(args);

        return removeRecordingDialogFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogView = inflater.inflate(R.layout.dialog_remove_recording_from_collection, container, false);

        if (getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        mDeleteLayout = (RelativeLayout) dialogView.findViewById(R.id.delete_layout);
        TextView cancelDeleteButton = (TextView) dialogView.findViewById(R.id.button_cancel);
        TextView okDeleteButton = (TextView) dialogView.findViewById(R.id.button_ok);
        mLoadingLayout = (RelativeLayout) dialogView.findViewById(R.id.loading_layout);
        mProgressBar = (ProgressBar) dialogView.findViewById(R.id.loading_progressbar);
        mLoadingText = (TextView) dialogView.findViewById(R.id.loading_text);
        mErrorText = (TextView) dialogView.findViewById(R.id.error_text);

        // These are final locals so the anonymous click listener below can capture them.
        final String collectionId = getArguments().getString("collectionId");
        final String recordingId = getArguments().getString("recordingId");

        okDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // removeRecordingsFromAlbum takes a list, so the single id is wrapped in a
                    // one-element list.
                    ArrayList<String> recordingIds = new ArrayList<>();
                    recordingIds.add(recordingId);

                    // The model supplies the title for the toast, plus the sharing flag and owner
                    // id that choose the branch below.
                    Album_Model album_model = DataHandler.getInstance().getAlbumModels().get(collectionId);

                    // A missing collection ends up in the catch block below
                    if (album_model == null)
                    {
                        dismiss();
                    }

                    mAlbumTitle = album_model.title;
                    // The removal is requested before the branch, so both paths start it; only the
                    // shared path waits for the outcome.
                    AlbumHandler.getInstance().removeRecordingsFromAlbum(collectionId, recordingIds);

                    // This branch is taken only for a shared collection whose ownerId differs from
                    // the current user id. Hiding mDeleteLayout here is what later lets
                    // onLoadingFinished act.
                    if (album_model.isSharedCollection && !album_model.ownerId.equals(DataHandler.getInstance().getUserId()))
                    {
                        mDeleteLayout.setVisibility(View.INVISIBLE);
                        mLoadingLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // The toast string is formatted with the collection title, the same text
                        // onLoadingFinished shows for the shared path.
                        Toast.makeText(getActivity(), getString(R.string.remove_recording_from_collection_dialog_toast_title, album_model.title), Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                }
                catch (Exception e)
                {
                    // Any exception is logged and reported to Crashlytics, and the dialog stays
                    // open on its confirmation layout.
                    Log.e("DEBUG", "Collection not found to delete");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        cancelDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        // Dark-mode overrides: darkGray and black share one card colour and darkIndigo has its
        // own. Any other variant keeps the layout's card background, but the text colours still
        // change.
        if (DataHandler.IS_DARK_MODE == true)
        {
            CardView cardView = (CardView) dialogView.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray"))
            {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo"))
            {
                cardView.setBackgroundColor(Color.parseColor("#1e162d"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("black"))
            {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }
            ((TextView) dialogView.findViewById(R.id.title)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView) dialogView.findViewById(R.id.message)).setTextColor(Color.parseColor("#7f838b"));
            cancelDeleteButton.setTextColor(Color.parseColor("#ffffff"));
        }

        return dialogView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registered here and unregistered in onStop, so events posted while the fragment is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this);

        Dialog d = getDialog();
        if (d != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;
            int marginInDp = 36;
            // The 36 dp is the total taken off the width, converted with the screen density and
            // truncated. At density 2.625 it is 94.5, cast to 94, so a 1080 px wide screen gives a
            // 986 px dialog.
            int marginInPixels = (int) (density * marginInDp);
            int width = metrics.widthPixels - marginInPixels;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;

            // Only the width is fixed; the height wraps the content.
            d.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe
    public void onLoadingFinished(final Event_LoadingFinished event)
    {
        // Returns when no removal is pending, either because the views do not exist yet or because
        // the confirmation layout is still visible. This way a loading-finished event received
        // before the user confirms does not close the dialog.
        if (mDeleteLayout == null || mDeleteLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }
        Toast.makeText(getActivity(), getString(R.string.remove_recording_from_collection_dialog_toast_title, mAlbumTitle), Toast.LENGTH_SHORT).show();
        dismiss();
    }

    @Subscribe
    public void onLoadingFailed(final Event_LoadingFailed event)
    {
        // Unlike onLoadingFinished, this handler does not check which layout is visible. It swaps
        // the spinner and loading text for the error text, formatted with event.errorMessage, and
        // leaves the dialog open.
        mProgressBar.setVisibility(View.GONE);
        mLoadingText.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(getString(R.string.remove_recording_from_collection_dialog_error, event.errorMessage));
    }
}
