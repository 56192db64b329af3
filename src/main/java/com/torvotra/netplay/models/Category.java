package com.torvotra.netplay.models;

import androidx.annotation.NonNull;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A category of the account's live channels, movies or series; each kind is its own entity.
 */
public class Category implements Serializable {
    @PrimaryKey
    @NonNull
    private String category_id = "";
    private String category_name;

    @NonNull
    public String getCategory_id() { return category_id; }
    public void setCategory_id(@NonNull String category_id) { this.category_id = category_id; }
    public String getCategory_name() { return category_name; }
    public void setCategory_name(String category_name) { this.category_name = category_name; }
}
