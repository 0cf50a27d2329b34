/*
 * Shows one text cell per category in the shared Constants list and reports taps to a listener.
 * The count and labels are read from the singleton on each call, so the grid shows that list as it
 * is whenever RecyclerView asks. Each cell shows the category's displayNameCategory.
 */
package com.myapplication.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapplication.R;
import com.myapplication.helpers.Constants;

/** The grid of categories; a tap on a cell reports its position. */
public class GridAdapter extends RecyclerView.Adapter<GridAdapter.CategoryHolder> {

    public interface ItemClick {
        void itemClick(int position);
    }

    private final Activity mActivity;
    private ItemClick mItemClick;

    public GridAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setItemClick(ItemClick itemClick) {
        mItemClick = itemClick;
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of the grid_item layout must be a TextView, because it is cast here.
        return new CategoryHolder((TextView) LayoutInflater.from(mActivity).inflate(R.layout.grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        holder.name.setText(Constants.getInstance().categories.get(position).displayNameCategory);
    }

    @Override
    public int getItemCount() {
        return Constants.getInstance().categories.size();
    }

    class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView name;

        CategoryHolder(TextView view) {
            super(view);
            name = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (mItemClick != null) {
                        // getAdapterPosition gives the current position, which is
                        // RecyclerView.NO_POSITION (-1) while the cell is being removed; the
                        // listener receives it unchanged.
                        mItemClick.itemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
