/*
 * Lists played live channels by name. A tap hands the channel back to Utils.initializePlayer. The
 * remove control deletes the row from the list, saves the shortened list with
 * Utils.saveHistoryPlays, and tells an optional listener the new size.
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
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.utils.Utils;

import java.util.List;

/**
 * The play history: a click plays the entry again, the remove control deletes it from the stored
 * history and reports the new count.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    public interface ListenerHistoryPlays {
        void onItemRemoved(int newItemCount);
    }

    private final Context context;
    private final List<LiveChannel> history;
    /**
     * Optional; when it is null, removals still happen and are saved, just not reported.
     */
    private ListenerHistoryPlays listener;

    public HistoryAdapter(Context context, List<LiveChannel> history) {
        this.context = context;
        this.history = history;
    }

    public void setOnItemRemovedListener(ListenerHistoryPlays listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LiveChannel channel = history.get(position);
        holder.name.setText(channel.getName());
        // Replays the entry as a "live" item with its stream id and category id.
        holder.itemView.setOnClickListener(v -> Utils.initializePlayer(context, "live", channel, null, null, channel.getStream_id(), null, 0L, channel.getCategory_id()));
        holder.remove.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind time, because
            // earlier removals shift rows without rebinding them.
            int removed = holder.getBindingAdapterPosition();
            history.remove(removed);
            // The whole remaining list is saved, so the stored history matches what is shown.
            Utils.saveHistoryPlays(context, history);
            // Only this row is animated out, and RecyclerView shifts the positions of the rows
            // after it.
            notifyItemRemoved(removed);
            if (listener != null) {
                // For example, with three entries, one removal reports 2.
                listener.onItemRemoved(history.size());
            }
        });
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View remove;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            remove = itemView.findViewById(R.id.btn_remove);
        }
    }
}
