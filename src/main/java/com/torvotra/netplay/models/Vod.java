/*
 * Room row and Serializable value for one movie, passed whole to the movie details screen as the
 * vod extra, with its stream_id as movie_id.
 */
package com.torvotra.netplay.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A movie of the account; added is the provider's Unix time of addition.
 */
@Entity(tableName = "vods")
public class Vod implements Serializable {
    /**
     * Primary key; inserting a movie with a stored stream_id replaces that row.
     */
    @PrimaryKey
    @NonNull
    private String stream_id = "";
    private String name;
    /**
     * Checked against parental_movies before the movie opens.
     */
    private String category_id;
    private String stream_icon;
    /**
     * Sort key of the newest-first home query; a larger value counts as newer.
     */
    private long added;

    @NonNull
    public String getStream_id() { return stream_id; }
    public void setStream_id(@NonNull String stream_id) { this.stream_id = stream_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCategory_id() { return category_id; }
    public void setCategory_id(String category_id) { this.category_id = category_id; }
    public String getStream_icon() { return stream_icon; }
    public void setStream_icon(String stream_icon) { this.stream_icon = stream_icon; }
    public long getAdded() { return added; }
    public void setAdded(long added) { this.added = added; }
}
