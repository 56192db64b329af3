/*
 * Room DAO for the live_categories table: bulk insert, clearing it, and reading every row.
 */
package com.torvotra.netplay.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.torvotra.netplay.models.LiveCategory;

import java.util.List;

@Dao
public interface LiveCategoryDao {
    /**
     * A row whose primary key already exists is overwritten rather than failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<LiveCategory> categories);

    @Query("DELETE FROM live_categories")
    void deleteAll();

    @Query("SELECT * FROM live_categories")
    List<LiveCategory> getAll();
}
