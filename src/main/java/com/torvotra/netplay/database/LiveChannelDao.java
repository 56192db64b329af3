/*
 * Room data access for the live_channels table: rows are cleared with deleteAll, written with
 * insertAll and read back whole, by category, by a name pattern, as a count or as the home row.
 */
package com.torvotra.netplay.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.torvotra.netplay.models.LiveChannel;

import java.util.List;

@Dao
public interface LiveChannelDao {
    /**
     * A row whose stream_id is already stored replaces the old one instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<LiveChannel> channels);

    @Query("DELETE FROM live_channels")
    void deleteAll();

    /**
     * The pattern is bound as given, so the caller supplies any % wildcards.
     */
    @Query("SELECT * FROM live_channels WHERE name LIKE :pattern")
    List<LiveChannel> searchByName(String pattern);

    @Query("SELECT * FROM live_channels")
    List<LiveChannel> getAll();

    @Query("SELECT * FROM live_channels WHERE category_id = :categoryId")
    List<LiveChannel> getChannelsByCategoryId(String categoryId);

    /** The home row: the first channels of the list. */
    @Query("SELECT * FROM live_channels LIMIT 20")
    List<LiveChannel> getLivesChannel();

    @Query("SELECT COUNT(*) FROM live_channels")
    int getLiveCount();
}
