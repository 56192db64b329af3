/*
 * Room row and Serializable value for one series, passed whole to the series details screen as the
 * serie extra.
 */
package com.torvotra.netplay.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A series of the account; added is the provider's Unix time of addition.
 */
@Entity(tableName = "series")
public class Series implements Serializable {
    /**
     * Primary key; inserting a series with a stored series_id replaces that row.
     */
    @PrimaryKey
    @NonNull
    private String series_id = "";
    private String name;
    /**
     * Checked against parental_series before the series opens.
     */
    private String category_id;
    private String cover;
    /**
     * Sort key of the newest-first home query; a larger value counts as newer.
     */
    private long added;

    @NonNull
    public String getSeries_id() { return series_id; }
    public void setSeries_id(@NonNull String series_id) { this.series_id = series_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCategory_id() { return category_id; }
    public void setCategory_id(String category_id) { this.category_id = category_id; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public long getAdded() { return added; }
    public void setAdded(long added) { this.added = added; }
}
