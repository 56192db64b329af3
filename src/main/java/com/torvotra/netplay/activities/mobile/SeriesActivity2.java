/*
 * Shows every stored series in a grid. The column count comes from
 * CanaisActivity2.calculateNoOfColumns for 120-wide items. The list is read from Room on a
 * background thread and handed to a SeriesAdapter on the UI thread, with lock marks turned on.
 */
package com.torvotra.netplay.activities.mobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotra.netplay.adapter.SeriesAdapter;
import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.SeriesListener;
import com.torvotra.netplay.models.Series;
import com.torvotra.netplay.utils.Utils;

import java.util.List;
import java.util.concurrent.Executors;

import helpers.ViewHelpers;

/** All stored series; a click opens the details, after the parental check when locked. */
public class SeriesActivity2 extends AppCompatActivity implements SeriesListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView rvSeries = new RecyclerView(this);
        ViewHelpers.setColumns(CanaisActivity2.calculateNoOfColumns(this, 120), rvSeries);
        setContentView(rvSeries);
        // Room rejects main-thread queries, so only the adapter swap returns to the UI thread
        // through runOnUiThread.
        Executors.newSingleThreadExecutor().execute(() -> {
            List<Series> series = AppDatabase.getInstance(this).seriesDao().getAll();
            runOnUiThread(() -> {
                SeriesAdapter adapter = new SeriesAdapter(this, series, this);
                adapter.setParentalIndicator(true);
                rvSeries.setAdapter(adapter);
            });
        });
    }

    @Override
    public void SerieClickListener(Series serie) {
        // Passes only the series, with null for the live channel and the movie, plus the series'
        // category id.
        Utils.openItem(this, null, null, serie, serie.getCategory_id());
    }
}
