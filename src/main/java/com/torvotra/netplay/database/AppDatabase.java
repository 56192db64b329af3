/*
 * Declares the Room database "netplay.db" with tables for live channels, movies, series, their
 * categories and the three parental lock lists, and exposes one DAO for each. A single
 * process-wide instance is created lazily on first use.
 */
package com.torvotra.netplay.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.torvotra.netplay.models.LiveCategory;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.models.Series;
import com.torvotra.netplay.models.SeriesCategory;
import com.torvotra.netplay.models.Vod;
import com.torvotra.netplay.models.VodCategory;

/**
 * The account's content, stored by the login, and the category ids locked by the parental
 * control. Queries run off the main thread.
 */
@Database(entities = {LiveChannel.class, LiveCategory.class, Vod.class, VodCategory.class, Series.class,
        SeriesCategory.class, ParentalCategory.Lives.class, ParentalCategory.Movies.class,
        ParentalCategory.Series.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // volatile makes a fully built instance visible to other threads without taking the lock.
    private static volatile AppDatabase INSTANCE;

    public static AppDatabase getInstance(Context context) {
        // The first check skips the lock once the instance exists. The second, inside the lock,
        // makes sure that when two threads both saw null, only one builds it.
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context is used, so the lasting database holds no reference
                    // to an activity.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "netplay.db").build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract LiveChannelDao liveChannelDao();

    public abstract LiveCategoryDao liveCategoryDao();

    public abstract VodDao vodDao();

    public abstract VodCategoryDao vodCategoryDao();

    public abstract SeriesDao seriesDao();

    public abstract SeriesCategoryDao seriesCategoryDao();

    public abstract ParentalCategory.LivesDao parentalLivesDao();

    public abstract ParentalCategory.MoviesDao parentalMoviesDao();

    public abstract ParentalCategory.SeriesDao parentalSeriesDao();
}
