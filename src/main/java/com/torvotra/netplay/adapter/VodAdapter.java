/*
 * Adapts movies to TileAdapter by supplying names, category ids, the parental-movies lock list and
 * click forwarding to the VodListener.
 */
package com.torvotra.netplay.adapter;

import android.content.Context;

import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.VodListener;
import com.torvotra.netplay.models.Vod;

import java.util.List;

/** Movies as name tiles. */
public class VodAdapter extends TileAdapter<Vod> {
    private final VodListener listener;

    public VodAdapter(Context context, List<Vod> vods, VodListener listener) {
        super(context, vods);
        this.listener = listener;
    }

    @Override
    List<String> lockedCategories(AppDatabase db) {
        // These category ids decide which movies get the lock mark once the parental indicator is
        // on.
        return db.parentalMoviesDao().getAll();
    }

    @Override
    String nameOf(Vod vod) {
        return vod.getName();
    }

    @Override
    String categoryOf(Vod vod) {
        return vod.getCategory_id();
    }

    @Override
    void onClick(Vod vod) {
        listener.VodClickListener(vod);
    }
}
