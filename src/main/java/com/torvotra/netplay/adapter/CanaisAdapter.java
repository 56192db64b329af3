/*
 * Adapts live channels to TileAdapter by supplying names, category ids, the parental-lives lock
 * list and click forwarding to the CanaisListener. The view type follows modeView, which
 * TileAdapter maps to a grid tile or a list row. Favourites live in the "fav_lives" string set in
 * Utils.prefs.
 */
package com.torvotra.netplay.adapter;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.CanaisListener;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.utils.Utils;

import java.util.List;
import java.util.Set;

/**
 * Live channels as grid tiles (mode 0) or list rows (mode 1). Favourites are marked with a star;
 * a long press toggles the favourite and sends FAV_STATUS_CHANGED with the stream_id.
 */
public class CanaisAdapter extends TileAdapter<LiveChannel> {
    private final CanaisListener listener;
    /**
     * 0 picks the tile layout and 1 the list row, through getItemViewType. After changing it, the
     * caller must notify the adapter so rows are recreated.
     */
    private int modeView = 0;

    public CanaisAdapter(Context context, List<LiveChannel> channels, CanaisListener listener) {
        super(context, channels);
        this.listener = listener;
    }

    public int getModeView() {
        return modeView;
    }

    public void setModeView(int modeView) {
        this.modeView = modeView;
    }

    public void updateData(List<LiveChannel> channels) {
        // Swaps the list reference and redraws every row.
        this.items = channels;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return modeView;
    }

    @Override
    List<String> lockedCategories(AppDatabase db) {
        return db.parentalLivesDao().getAll();
    }

    @Override
    String nameOf(LiveChannel channel) {
        return channel.getName();
    }

    @Override
    String categoryOf(LiveChannel channel) {
        return channel.getCategory_id();
    }

    @Override
    void onClick(LiveChannel channel) {
        listener.CanaisClickListener(channel);
    }

    @Override
    String marksOf(LiveChannel channel) {
        // The star comes before any lock mark from super: a favourite in a locked category, with
        // the indicator on, shows "★🔒".
        return (Utils.getFavorites(context).contains(channel.getStream_id()) ? "★" : "") + super.marksOf(channel);
    }

    @Override
    boolean onLongClick(LiveChannel channel) {
        Set<String> favorites = Utils.getFavorites(context);
        // remove returns false when the id was absent, so one lookup toggles: present ids are
        // dropped and absent ones added.
        if (!favorites.remove(channel.getStream_id())) {
            favorites.add(channel.getStream_id());
        }
        Utils.prefs(context).edit().putStringSet("fav_lives", favorites).apply();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("FAV_STATUS_CHANGED").putExtra("stream_id", channel.getStream_id()));
        // Returning true consumes the long press, so no click fires after it. The row is not
        // redrawn here.
        return true;
    }
}
