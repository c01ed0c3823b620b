/*
 * Shows a dialog that switches an album between a private and a group-shared collection and
 * reports the outcome of that change. A tap on the option that is not current first moves the
 * check marks, then asks AlbumHandler to apply the new setting, then swaps the OK button for a
 * loading indicator. The result comes back on the EventBus, which is registered only between
 * onStart and onStop: a finished event restores the OK button, and a failed event flips the check
 * marks back and shows the error. The mIsSharedCollection flag is shared by the click handlers and
 * the failure handler, and changePrivacySettings is the only place that writes it after creation.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_LoadingFailed;
import com.brisanex.audiorecorder.events.Event_LoadingFinished;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CollectionPrivacySettingsDialogFragment extends DialogFragment {

    private Button mButtonOk;
    private ProgressBar mProgressBar;
    private TextView mLoadingText;
    private TextView mErrorText;
    private ImageView mPrivateCheck;
    private ImageView mGroupCheck;

    /**
     * Both values come from the arguments bundle, but mIsSharedCollection then tracks the choice
     * currently shown on screen, which can differ from the server state while a request is
     * pending.
     */
    private String mAlbumId;
    private boolean mIsSharedCollection;

    /**
     * Stores the album id and the current sharing state in the arguments so they survive the
     * fragment being recreated; onCreateView reads them back under the same keys.
     */
    public static CollectionPrivacySettingsDialogFragment newInstance(String albumId, boolean isSharedCollection) {
        CollectionPrivacySettingsDialogFragment f = new CollectionPrivacySettingsDialogFragment();
        Bundle args = new Bundle();
        args.putString("albumId", albumId);
        args.putBoolean("isSharedCollection", isSharedCollection);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_collection_privacy_settings, container, false);
        // Clears the window background so that only the inflated card's own background is drawn.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mButtonOk = (Button) rootView.findViewById(R.id.button_ok);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading_progressbar);
        mLoadingText = (TextView) rootView.findViewById(R.id.loading_text);
        mErrorText = (TextView) rootView.findViewById(R.id.error_text);

        RelativeLayout privateLayout = (RelativeLayout) rootView.findViewById(R.id.private_layout);
        privateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the collection is currently shared, so tapping the option that is
                // already selected sends no request.
                if (mIsSharedCollection) {
                    // The check marks switch before the request is sent, so the new choice shows
                    // at once; onLoadingFailed undoes this if the update fails.
                    changePrivacySettings(false);
                    AlbumHandler.getInstance().updateAlbumPrivacySettings(mAlbumId, false);
                    showLoading();
                }
            }
        });
        mPrivateCheck = (ImageView) rootView.findViewById(R.id.private_check);

        RelativeLayout groupLayout = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsSharedCollection) {
                    changePrivacySettings(true);
                    AlbumHandler.getInstance().updateAlbumPrivacySettings(mAlbumId, true);
                    showLoading();
                }
            }
        });
        mGroupCheck = (ImageView) rootView.findViewById(R.id.group_check);

        // Reads the arguments without a null check, so the fragment must be created through
        // newInstance.
        mAlbumId = getArguments().getString("albumId");
        mIsSharedCollection = getArguments().getBoolean("isSharedCollection");

        // Must run after mPrivateCheck and mGroupCheck are assigned above, because
        // changePrivacySettings sets their visibility.
        changePrivacySettings(mIsSharedCollection);

        // The darkGray and black variants give the card the same color, and any other variant
        // keeps the layout's default card background.
        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = (CardView) rootView.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                cardView.setBackgroundColor(Color.parseColor("#1e162d"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }
            TextView title = (TextView) rootView.findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#ffffff"));
            TextView privateTitle = (TextView) rootView.findViewById(R.id.private_title);
            privateTitle.setTextColor(Color.parseColor("#ffffff"));
            TextView privateDescription = (TextView) rootView.findViewById(R.id.private_description);
            privateDescription.setTextColor(Color.parseColor("#7f838b"));
            ImageView privateImage = (ImageView) rootView.findViewById(R.id.private_image);
            privateImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            TextView groupTitle = (TextView) rootView.findViewById(R.id.group_title);
            groupTitle.setTextColor(Color.parseColor("#ffffff"));
            mLoadingText.setTextColor(Color.parseColor("#ffffff"));
            mProgressBar.setIndeterminateTintList(
                    ColorStateList.valueOf(Color.parseColor("#ffffff")));
        }

        return rootView;
    }

    /**
     * Records the new state and shows exactly one of the two check marks. For example, true hides
     * the private check and shows the group check.
     */
    private void changePrivacySettings(boolean isSharedCollection) {
        mIsSharedCollection = isSharedCollection;
        if (isSharedCollection) {
            mPrivateCheck.setVisibility(View.INVISIBLE);
            mGroupCheck.setVisibility(View.VISIBLE);
        }
        else {
            mPrivateCheck.setVisibility(View.VISIBLE);
            mGroupCheck.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoading() {
        mButtonOk.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mLoadingText.setVisibility(View.VISIBLE);
        mErrorText.setVisibility(View.GONE);
    }

    /**
     * Also hides any earlier error text, so a successful retry clears an old failure message.
     */
    private void hideLoading() {
        mButtonOk.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mLoadingText.setVisibility(View.GONE);
        mErrorText.setVisibility(View.GONE);
    }

    /**
     * Leaves the OK button as it is, so callers decide whether it reappears; onLoadingFailed makes
     * it visible afterwards.
     */
    private void showError(String errorMessageString) {
        mProgressBar.setVisibility(View.GONE);
        mLoadingText.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(getString(R.string.collection_privacy_dialog_error, errorMessageString));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events posted while the dialog
        // is stopped are not delivered here.
        EventBus.getDefault().register(this);
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);

            // Subtracts 36dp in total from the screen width. For example, at density 2.0 on a
            // 1080px-wide screen the margin is 72px and the dialog is 1008px wide.
            int margin = (int)(metrics.density * 36);
            int width = metrics.widthPixels - margin;

            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onLoadingFinished(Event_LoadingFinished event) {
        hideLoading();
    }

    @Subscribe
    public void onLoadingFailed(Event_LoadingFailed event) {
        // Inverts the current state, which reverses the single optimistic switch made by the click
        // handler that started the request.
        changePrivacySettings(!mIsSharedCollection);
        showError(event.errorMessage);
        mButtonOk.setVisibility(View.VISIBLE);
    }
}
