/*
 * Room access to the vod_categories table: clear it, insert a list with rows of an existing
 * category_id replaced, or read every row.
 */
package com.torvotra.netplay.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.torvotra.netplay.models.VodCategory;

import java.util.List;

@Dao
public interface VodCategoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<VodCategory> categories);

    @Query("DELETE FROM vod_categories")
    void deleteAll();

    @Query("SELECT * FROM vod_categories")
    List<VodCategory> getAll();
}
