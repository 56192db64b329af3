/*
 * Builds the TV home as two side-by-side lists: movie categories read from Room, and the movies of
 * whichever category VodCategoriesAdapterTV reports clicked. Each list is filled by a background
 * query followed by an adapter set on the UI thread. Clicking a movie hands it to
 * Utils.loadAction.
 */
package com.torvotra.netplay.activities.tv;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotra.netplay.adapter.VodAdapter;
import com.torvotra.netplay.adapter.tv.VodCategoriesAdapterTV;
import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.CategoryListener;
import com.torvotra.netplay.interfaces.VodListener;
import com.torvotra.netplay.models.Vod;
import com.torvotra.netplay.models.VodCategory;
import com.torvotra.netplay.utils.Utils;

import java.util.List;
import java.util.concurrent.Executors;

import helpers.ViewHelpers;

/**
 * The TV home: the stored movie categories on the left (VodCategoriesAdapterTV, which asks for the
 * parental PIN of a locked one) and the movies of the picked category on the right.
 */
public class HomeActivity extends AppCompatActivity implements CategoryListener, VodListener {
    private RecyclerView rvMovies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        RecyclerView rvCategories = new RecyclerView(this);
        rvCategories.setLayoutManager(new LinearLayoutManager(this));
        // Both widths are 0, so the weights decide: categories take one third of the row and
        // movies take two thirds.
        root.addView(rvCategories, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        rvMovies = new RecyclerView(this);
        // A fixed three-column grid, unlike the mobile screens that compute their column count.
        ViewHelpers.setColumns(3, rvMovies);
        root.addView(rvMovies, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
        setContentView(root);
        Executors.newSingleThreadExecutor().execute(() -> {
            // Read off the main thread because Room does not allow queries there.
            List<VodCategory> categories = AppDatabase.getInstance(this).vodCategoryDao().getAll();
            runOnUiThread(() -> rvCategories.setAdapter(new VodCategoriesAdapterTV(this, categories, this)));
        });
    }

    @Override
    public void CategoryClickListener(VodCategory category, int position, boolean isFromGroup) {
        Executors.newSingleThreadExecutor().execute(() -> {
            List<Vod> vods = AppDatabase.getInstance(this).vodDao().getVodsByCategoryId(category.getCategory_id());
            runOnUiThread(() -> rvMovies.setAdapter(new VodAdapter(this, vods, this)));
        });
    }

    @Override
    public void VodClickListener(Vod vod) {
        // Uses Utils.loadAction with only the movie set, null for the channel and series, and its
        // category id.
        Utils.loadAction(this, null, vod, null, vod.getCategory_id());
    }
}
