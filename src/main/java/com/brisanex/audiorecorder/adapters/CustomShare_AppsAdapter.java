/*
 * Shows installed share targets as rows with an icon and a label, each taken from an App_Model.
 * Tapping a row builds an ACTION_SEND intent aimed at that model's package and activity class and
 * starts it, so no system chooser is shown. The intent carries a fixed subject and body text.
 */
package com.brisanex.audiorecorder.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.models.dummy.App_Model;

import java.util.ArrayList;

public class CustomShare_AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<App_Model> mAppModels;

    public CustomShare_AppsAdapter(Context context, ArrayList<App_Model> appModels) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mAppModels = appModels;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_custom_share_app, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder vh = (ItemViewHolder) holder;

        vh.mAppIcon.setImageDrawable(mAppModels.get(position).getIcon());
        vh.mAppLabel.setText(mAppModels.get(position).getLabel());

        // A new listener replaces the previous one on every bind; it reads the model at the bound
        // position only when the row is tapped.
        vh.mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Setting an explicit package and class makes the intent go straight to that
                // activity instead of being resolved among all ACTION_SEND handlers.
                intent.setClassName(mAppModels.get(position).getPackageName(), mAppModels.get(position).getActivity());

                intent.putExtra(Intent.EXTRA_SUBJECT, "Sending recording: testRecording");
                intent.putExtra(Intent.EXTRA_TEXT, "hello this is a test");

                // startActivity throws ActivityNotFoundException if the named package or activity
                // is not present on the device.
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAppModels.size();
    }

    /**
     * Caches the row's views once at creation so binding does not repeat the findViewById lookups.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mLayout;
        private ImageView mAppIcon;
        private TextView mAppLabel;

        private ItemViewHolder(View view) {
            super(view);
            mLayout = view.findViewById(R.id.layout);
            mAppIcon = view.findViewById(R.id.app_icon);
            mAppLabel = view.findViewById(R.id.app_label);
        }
    }
}
