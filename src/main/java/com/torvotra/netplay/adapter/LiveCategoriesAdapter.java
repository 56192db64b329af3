/*
 * Binds live categories to rows showing emoji-stripped, trimmed names. One selected index is kept,
 * and its row is painted in the accent colour. A click moves the selection, redraws the rows and
 * passes the category and its position to the CategoryListener.
 */
package com.torvotra.netplay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotra.netplay.R;
import com.torvotra.netplay.activities.mobile.CanaisActivity2;
import com.torvotra.netplay.interfaces.CategoryListener;
import com.torvotra.netplay.models.LiveCategory;

import java.util.List;

/**
 * Live categories, names without emojis; the selected row is drawn in the accent colour and a
 * click selects it and reports it to the listener.
 */
public class LiveCategoriesAdapter extends RecyclerView.Adapter<LiveCategoriesAdapter.ViewHolder> {
    private final Context context;
    private final List<LiveCategory> categories;
    private final CategoryListener listener;
    /**
     * Starts at 0, so the first row is highlighted before any click.
     */
    private int selectedPosition = 0;

    public LiveCategoriesAdapter(Context context, List<LiveCategory> categories, CategoryListener listener) {
        this.context = context;
        this.categories = categories;
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Every row is redrawn, so the previous highlight is cleared as well.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_categories_tv, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LiveCategory category = categories.get(position);
        // trim removes spaces left at either end of the stripped name.
        holder.name.setText(CanaisActivity2.removeEmojis(category.getCategory_name()).trim());
        // The colour is picked on every bind, so a recycled row never keeps an old highlight.
        holder.itemView.setBackgroundColor(context.getResources().getColor(position == selectedPosition ? R.color.colorAccent : R.color.gray_darkest));
        holder.itemView.setOnClickListener(v -> {
            // Read at click time, so the position stays correct if rows moved after binding.
            int clicked = holder.getBindingAdapterPosition();
            setSelectedPosition(clicked);
            listener.CategoryClickListener(categories.get(clicked), clicked);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }
    }
}
