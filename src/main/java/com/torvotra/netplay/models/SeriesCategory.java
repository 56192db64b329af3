package com.torvotra.netplay.models;

import androidx.room.Entity;

/**
 * A series category of the account; same fields as a movie category, in its own table.
 */
@Entity(tableName = "series_categories")
public class SeriesCategory extends VodCategory {
}
