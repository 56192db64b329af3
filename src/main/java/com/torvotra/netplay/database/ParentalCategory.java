/*
 * Room tables of locked category ids, one per kind of content: the shared class holds the key
 * column, each nested entity names its own table, and each nested DAO only reads, either testing
 * one id or listing all of them. Utils.openItem asks the matching categoryExists before it opens a
 * channel, movie or series.
 */
package com.torvotra.netplay.database;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.Query;

import java.util.List;

/**
 * A category id locked by the parental control; one table each for live, movie and series
 * categories.
 */
public class ParentalCategory {
    /**
     * The id is the primary key, so a category can appear at most once per table; it starts as an
     * empty string so the non-null column always has a value.
     */
    @PrimaryKey
    @NonNull
    public String category_id = "";

    @Entity(tableName = "parental_lives")
    public static class Lives extends ParentalCategory {
    }

    @Entity(tableName = "parental_movies")
    public static class Movies extends ParentalCategory {
    }

    @Entity(tableName = "parental_series")
    public static class Series extends ParentalCategory {
    }

    @Dao
    public interface LivesDao {
        @Query("SELECT EXISTS(SELECT 1 FROM parental_lives WHERE category_id = :categoryId)")
        boolean categoryExists(String categoryId);

        @Query("SELECT category_id FROM parental_lives")
        List<String> getAll();
    }

    @Dao
    public interface MoviesDao {
        @Query("SELECT EXISTS(SELECT 1 FROM parental_movies WHERE category_id = :categoryId)")
        boolean categoryExists(String categoryId);

        @Query("SELECT category_id FROM parental_movies")
        List<String> getAll();
    }

    @Dao
    public interface SeriesDao {
        @Query("SELECT EXISTS(SELECT 1 FROM parental_series WHERE category_id = :categoryId)")
        boolean categoryExists(String categoryId);

        @Query("SELECT category_id FROM parental_series")
        List<String> getAll();
    }
}
