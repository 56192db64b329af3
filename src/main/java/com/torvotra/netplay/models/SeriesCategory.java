/*
 * Series category stored in the series_categories table.
 */
package com.torvotra.netplay.models;

import androidx.room.Entity;

@Entity(tableName = "series_categories")
public class SeriesCategory extends Category {
}
