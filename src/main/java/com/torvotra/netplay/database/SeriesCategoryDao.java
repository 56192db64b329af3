/*
 * Room access to the series_categories table: clear it, insert a list with rows of an existing
 * category_id replaced, or read every row.
 */
package com.torvotra.netplay.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.torvotra.netplay.models.SeriesCategory;

import java.util.List;

@Dao
public interface SeriesCategoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SeriesCategory> categories);

    @Query("DELETE FROM series_categories")
    void deleteAll();

    @Query("SELECT * FROM series_categories")
    List<SeriesCategory> getAll();
}
