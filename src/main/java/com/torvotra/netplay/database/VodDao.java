/*
 * Room access to the vods table of movies: clear it, insert a list replacing rows with an existing
 * stream_id, read all rows or one category, count them, or take the twenty with the largest added
 * time.
 */
package com.torvotra.netplay.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.torvotra.netplay.models.Vod;

import java.util.List;

@Dao
public interface VodDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Vod> vods);

    @Query("DELETE FROM vods")
    void deleteAll();

    @Query("SELECT * FROM vods")
    List<Vod> getAll();

    @Query("SELECT * FROM vods WHERE category_id = :categoryId")
    List<Vod> getVodsByCategoryId(String categoryId);

    /** Newest first. */
    @Query("SELECT * FROM vods ORDER BY added DESC LIMIT 20")
    List<Vod> getLastVodsAdded();

    @Query("SELECT COUNT(*) FROM vods")
    int getVodCount();
}
