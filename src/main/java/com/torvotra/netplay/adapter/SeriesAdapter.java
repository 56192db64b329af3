/*
 * Adapts series to TileAdapter by supplying names, category ids, the parental-series lock list and
 * click forwarding to the SeriesListener.
 */
package com.torvotra.netplay.adapter;

import android.content.Context;

import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.SeriesListener;
import com.torvotra.netplay.models.Series;

import java.util.List;

/** Series as name tiles. */
public class SeriesAdapter extends TileAdapter<Series> {
    private final SeriesListener listener;

    public SeriesAdapter(Context context, List<Series> series, SeriesListener listener) {
        super(context, series);
        this.listener = listener;
    }

    @Override
    List<String> lockedCategories(AppDatabase db) {
        // These category ids decide which series get the lock mark once the parental indicator is
        // on.
        return db.parentalSeriesDao().getAll();
    }

    @Override
    String nameOf(Series serie) {
        return serie.getName();
    }

    @Override
    String categoryOf(Series serie) {
        return serie.getCategory_id();
    }

    @Override
    void onClick(Series serie) {
        listener.SerieClickListener(serie);
    }
}
