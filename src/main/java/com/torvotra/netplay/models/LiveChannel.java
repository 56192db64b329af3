/*
 * Room row and Serializable value for one live channel; Room and the JSON conversion in Utils both
 * go through its plain getters and setters.
 */
package com.torvotra.netplay.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A live channel of the account, stored by the login and handed to the player in Intent extras.
 */
@Entity(tableName = "live_channels")
public class LiveChannel implements Serializable {
    /**
     * Primary key, so inserting a channel with a stored stream_id replaces that row under the
     * DAO's REPLACE rule; it starts empty so the non-null column always has a value.
     */
    @PrimaryKey
    @NonNull
    private String stream_id = "";
    private String name;
    private String stream_icon;
    private String epg_channel_id;
    /**
     * Matched against the parental_lives table before playing, and passed on as the player's
     * category_id extra.
     */
    private String category_id;
    private String stream_url;

    @NonNull
    public String getStream_id() { return stream_id; }
    public void setStream_id(@NonNull String stream_id) { this.stream_id = stream_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStream_icon() { return stream_icon; }
    public void setStream_icon(String stream_icon) { this.stream_icon = stream_icon; }
    public String getEpg_channel_id() { return epg_channel_id; }
    public void setEpg_channel_id(String epg_channel_id) { this.epg_channel_id = epg_channel_id; }
    public String getCategory_id() { return category_id; }
    public void setCategory_id(String category_id) { this.category_id = category_id; }
    public String getStream_url() { return stream_url; }
    public void setStream_url(String stream_url) { this.stream_url = stream_url; }
}
