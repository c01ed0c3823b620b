/*
 * Reads the stored storage choice from the user model held by DataHandler and highlights the
 * matching option. Each row tap recolors the views through updateComponents and at once persists
 * the value with DataHandler.updateLocalStorageSettings. The OK button only closes the dialog, so
 * the last tapped option stays saved however the dialog is left. onStart widens the window to the
 * screen width minus a 36 dp margin.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;

/* This dialog lets the user choose between public and private local storage */
public class LocalStorageDialogFragment extends DialogFragment {

    /**
     * Kept as fields so updateComponents can recolor them after onCreateView has found them. They
     * must be assigned before the first updateComponents call.
     */
    private ImageView mPublicStorageImage;
    private TextView mPublicStorageTitle;
    private TextView mPublicStorageMessage;

    private ImageView mPrivateStorageImage;
    private TextView mPrivateStorageTitle;
    private TextView mPrivateStorageMessage;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_local_storage,container, false);

        if(getDialog() != null &&  getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        RelativeLayout publicStorageLayout = v.findViewById(R.id.public_storage_layout);
        mPublicStorageImage = v.findViewById(R.id.public_storage_image);
        mPublicStorageTitle = v.findViewById(R.id.public_storage_title);
        mPublicStorageMessage = v.findViewById(R.id.public_storage_message);

        RelativeLayout privateStorageLayout = v.findViewById(R.id.private_storage_layout);
        mPrivateStorageImage = v.findViewById(R.id.private_storage_image);
        mPrivateStorageTitle = v.findViewById(R.id.private_storage_title);
        mPrivateStorageMessage = v.findViewById(R.id.private_storage_message);

        Button okButton = v.findViewById(R.id.button_ok);

        // Update current selection
        updateComponents(DataHandler.getInstance().getUserModel().isLocalStoragePublic);


        // Recolors first and then persists. Tapping the row that is already highlighted saves the
        // same value again.
        publicStorageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateComponents(true);

                DataHandler.getInstance().updateLocalStorageSettings(true);
            }
        });

        privateStorageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateComponents(false);

                DataHandler.getInstance().updateLocalStorageSettings(false);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

    /**
     * Sets all six views on every call, so the result depends only on the argument and not on the
     * earlier colors. It needs an attached activity to resolve the color resources.
     */
    private void updateComponents(boolean isPublicStorage){

        if(isPublicStorage){
            mPublicStorageImage.setImageTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorPrimary)));
            mPublicStorageTitle.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
            mPublicStorageMessage.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));

            // The unselected image is tinted with a parsed black color, while its texts use the
            // just_black and textColorSecondary resources.
            mPrivateStorageImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#000000")));
            mPrivateStorageTitle.setTextColor(getActivity().getResources().getColor(R.color.just_black));
            mPrivateStorageMessage.setTextColor(getActivity().getResources().getColor(R.color.textColorSecondary));
        }else{
            mPublicStorageImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#000000")));
            mPublicStorageTitle.setTextColor(getActivity().getResources().getColor(R.color.just_black));
            mPublicStorageMessage.setTextColor(getActivity().getResources().getColor(R.color.textColorSecondary));

            mPrivateStorageImage.setImageTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorPrimary)));
            mPrivateStorageTitle.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
            mPrivateStorageMessage.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        // getDialog() can be null when the fragment is not shown as a dialog, and then no sizing
        // happens.
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // For example, with density 3.0 on a 1440 px wide screen, padding is 108 px and the
            // dialog is 1332 px wide, with the height following the content.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);

        }
    }
}
