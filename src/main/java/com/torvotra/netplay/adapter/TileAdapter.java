/*
 * Holds the shared row logic for the content lists. Subclasses supply each item's name and
 * category id, the locked category ids from Room, and the click action. Binding writes the name, a
 * mark string and both click listeners. setParentalIndicator loads the locked ids in the
 * background and redraws, so lock marks appear only after that load ends.
 */
package com.torvotra.netplay.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotra.netplay.R;
import com.torvotra.netplay.database.AppDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the content lists: a name tile per item (view type 1 is a list row), a lock mark on
 * items of locked categories while the parental indicator is on, and clicks handed to the
 * subclass.
 */
public abstract class TileAdapter<T> extends RecyclerView.Adapter<TileAdapter.ViewHolder> {
    protected final Context context;
    /**
     * Not final, so subclasses can swap the list, as CanaisAdapter.updateData does. A null list
     * counts as empty.
     */
    protected List<T> items;
    /**
     * Empty until setParentalIndicator's load ends, so no lock marks show before then.
     */
    private final Set<String> lockedCategories = new HashSet<>();
    private boolean parentalIndicator = false;

    TileAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    abstract List<String> lockedCategories(AppDatabase db);

    abstract String nameOf(T item);

    abstract String categoryOf(T item);

    abstract void onClick(T item);

    /**
     * By default the long press is not consumed.
     */
    boolean onLongClick(T item) {
        return false;
    }

    String marksOf(T item) {
        // For example, with the indicator on and an item whose category id is in the loaded set,
        // the mark is "🔒"; with the indicator off, it is always empty.
        return parentalIndicator && lockedCategories.contains(categoryOf(item)) ? "🔒" : "";
    }

    /** Loads the locked category ids off the main thread, then redraws. */
    public void setParentalIndicator(boolean parentalIndicator) {
        // The flag changes at once, but the locked set is refreshed only when the posted task
        // runs.
        this.parentalIndicator = parentalIndicator;
        AppDatabase db = AppDatabase.getInstance(context);
        Handler handler = new Handler(Looper.getMainLooper());
        // A new single-thread executor is made on each call. shutdown lets the already-submitted
        // task finish and the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<String> ids = lockedCategories(db);
            // Posted to the main looper, so the set is changed only on the UI thread where
            // onBindViewHolder reads it.
            handler.post(() -> {
                // Clearing first makes each load replace the previous one rather than add to it.
                lockedCategories.clear();
                lockedCategories.addAll(ids);
                notifyDataSetChanged();
            });
        });
        executor.shutdown();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only view type 1 gets the list row; 0 and every other type get the tile.
        int layout = viewType == 1 ? R.layout.item_channel_list : R.layout.item_tile;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        T item = items.get(position);
        holder.name.setText(nameOf(item));
        holder.marks.setText(marksOf(item));
        // The listeners capture the item bound here, so data changes need a notify to rebind them.
        holder.itemView.setOnClickListener(v -> onClick(item));
        holder.itemView.setOnLongClickListener(v -> onLongClick(item));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView marks;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            marks = itemView.findViewById(R.id.marks);
        }
    }
}
