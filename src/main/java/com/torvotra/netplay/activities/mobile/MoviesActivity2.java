/*
 * Shows every stored movie in a grid. The column count comes from
 * CanaisActivity2.calculateNoOfColumns for 120-wide items. The list is read from Room on a
 * background thread and handed to a VodAdapter on the UI thread.
 */
package com.torvotra.netplay.activities.mobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotra.netplay.adapter.VodAdapter;
import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.VodListener;
import com.torvotra.netplay.models.Vod;
import com.torvotra.netplay.utils.Utils;

import java.util.List;
import java.util.concurrent.Executors;

import helpers.ViewHelpers;

/** All stored movies; a click opens the details, after the parental check when locked. */
public class MoviesActivity2 extends AppCompatActivity implements VodListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView rvMovies = new RecyclerView(this);
        ViewHelpers.setColumns(CanaisActivity2.calculateNoOfColumns(this, 120), rvMovies);
        setContentView(rvMovies);
        // Room rejects main-thread queries, so only the adapter swap returns to the UI thread
        // through runOnUiThread.
        Executors.newSingleThreadExecutor().execute(() -> {
            List<Vod> vods = AppDatabase.getInstance(this).vodDao().getAll();
            runOnUiThread(() -> {
                VodAdapter adapter = new VodAdapter(this, vods, this);
                // Turns on the lock marks, which the adapter then loads by itself.
                adapter.setParentalIndicator(true);
                rvMovies.setAdapter(adapter);
            });
        });
    }

    @Override
    public void VodClickListener(Vod vod) {
        // Passes only the movie, with null for the live channel and the series, plus the movie's
        // category id.
        Utils.openItem(this, null, vod, null, vod.getCategory_id());
    }
}
