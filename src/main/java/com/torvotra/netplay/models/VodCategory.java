/*
 * Movie category stored in the vod_categories table.
 */
package com.torvotra.netplay.models;

import androidx.room.Entity;

@Entity(tableName = "vod_categories")
public class VodCategory extends Category {
}
