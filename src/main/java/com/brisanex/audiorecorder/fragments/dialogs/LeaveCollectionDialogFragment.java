/*
 * Confirms leaving a shared collection whose id arrives through newInstance. Pressing OK asks
 * AlbumHandler to leave the collection and swaps the prompt for a loading view. The outcome comes
 * back as EventBus events, which this fragment receives only between onStart and onStop. A
 * finished event closes the dialog, and a failed event replaces the spinner and loading text with
 * an error message. The class extends the platform android.app.DialogFragment, so it is shown
 * through the framework FragmentManager rather than the androidx one.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_LoadingFailed;
import com.brisanex.audiorecorder.events.Event_LoadingFinished;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LeaveCollectionDialogFragment extends DialogFragment {

    private RelativeLayout mLeaveLayout;
    private RelativeLayout mLoadingLayout;
    private ProgressBar mProgressBar;
    private TextView mLoadingText;
    private TextView mErrorText;

    public static LeaveCollectionDialogFragment newInstance(String collectionId){
        LeaveCollectionDialogFragment dialogFragment = new LeaveCollectionDialogFragment();

        Bundle args = new Bundle();
        args.putString("collectionId", collectionId);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_leave_collection,container, false);

        if(getDialog() != null &&  getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        mLeaveLayout = v.findViewById(R.id.leave_layout);
        TextView cancelButton = v.findViewById(R.id.button_cancel);
        TextView okButton = v.findViewById(R.id.button_ok);
        mLoadingLayout = v.findViewById(R.id.loading_layout);
        mProgressBar = v.findViewById(R.id.loading_progressbar);
        mLoadingText = v.findViewById(R.id.loading_text);
        mErrorText = v.findViewById(R.id.error_text);

        // Captured by the OK listener. It is null if the arguments lack the "collectionId" key.
        String collectionId = getArguments().getString("collectionId");

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The view switches to loading only if leaveSharedAlbum returns normally. If it
                // throws, the prompt stays on screen and the exception is logged and sent to
                // Crashlytics.
                try {
                    AlbumHandler.getInstance().leaveSharedAlbum(collectionId);
                    mLeaveLayout.setVisibility(View.INVISIBLE);
                    mLoadingLayout.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    Log.e("DEBUG", "Collection not found to delete");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // In dark mode the title and cancel text turn white and the message uses a muted color.
        // The card color depends on the variant, and any other variant keeps the layout color.
        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = v.findViewById(R.id.card_view);

            TextView title = v.findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#ffffff"));
            TextView message = v.findViewById(R.id.message);
            message.setTextColor(Color.parseColor("#7f838b"));

            cancelButton.setTextColor(Color.parseColor("#ffffff"));

            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                cardView.setBackgroundColor(Color.parseColor("#1e162d"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }

        }

        return v;

    }

    @Override
    public void onStart() {
        // Registration in onStart is balanced by unregister in onStop. An event posted while the
        // fragment is stopped is therefore not delivered to it.
        super.onStart();

        //EventBus
        EventBus.getDefault().register(this);

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // For example, on a 720 px wide screen with density 2.0, padding is 72 px and the
            // dialog is 648 px wide.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);

        }
    }

    @Override
    public void onStop() {
        //EventBus
        EventBus.getDefault().unregister(this);

        super.onStop();

    }

    /**
     * Receives any Event_LoadingFinished posted on the default bus while registered, with no check
     * that it belongs to this collection. With the default thread mode it runs on the thread that
     * posted the event.
     */
    @Subscribe
    public void onLoadingFinished(Event_LoadingFinished event_loadingFinished){
        dismiss();

    }

    @Subscribe
    public void onLoadingFailed(Event_LoadingFailed event_loadingFailed){
        // The dialog stays open after a failure. The event's errorMessage fills the format
        // argument of the leave_collection_dialog_error string.
        mProgressBar.setVisibility(View.GONE);
        mLoadingText.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(getString(R.string.leave_collection_dialog_error, event_loadingFailed.errorMessage));
    }
}
