/*
 * Displays a list of filter names in a RecyclerView, one title per row. It reads each row's title
 * from the model list supplied at construction. There is one view type, and getItemCount follows
 * the list's size, so the caller changes content by changing that list.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.models.ActivityFiltersListItem_Model;

import java.util.List;

public class ActivityFiltersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity mContext;
    private List<ActivityFiltersListItem_Model> mActivityFiltersListItemModels;
    private LayoutInflater mInflater;

    public ActivityFiltersListAdapter(Activity context, List<ActivityFiltersListItem_Model> activityFiltersListItemModels) {
        mContext = context;
        mActivityFiltersListItemModels = activityFiltersListItemModels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        LayoutInflater layoutInflater = LayoutInflater.from( parent.getContext() );
        // Inflates with attachToRoot false because RecyclerView attaches the row itself; attaching
        // here would add it twice.
        View view = layoutInflater.inflate( R.layout.list_item_activities_filter, parent, false );
        return new ItemViewHolder( view );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ){
        ItemViewHolder itemViewHolder = ( ItemViewHolder ) holder;
        itemViewHolder.mTitle.setText(mActivityFiltersListItemModels.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return mActivityFiltersListItemModels.size();
    }

    /**
     * Caches the title view once per row so binding does not repeat findViewById.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        private ItemViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
        }
    }
}
