/*
 * Room access to the series table: clear it, insert a list replacing rows with an existing
 * series_id, read every row, count them, or take the twenty with the largest added time.
 */
package com.torvotra.netplay.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.torvotra.netplay.models.Series;

import java.util.List;

@Dao
public interface SeriesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Series> series);

    @Query("DELETE FROM series")
    void deleteAll();

    @Query("SELECT * FROM series")
    List<Series> getAll();

    /** Newest first. */
    @Query("SELECT * FROM series ORDER BY added DESC LIMIT 20")
    List<Series> getLastSeriesAdded();

    @Query("SELECT COUNT(*) FROM series")
    int getSerieCount();
}
