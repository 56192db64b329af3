/*
 * Live channel category stored in the live_categories table.
 */
package com.torvotra.netplay.models;

import androidx.room.Entity;

@Entity(tableName = "live_categories")
public class LiveCategory extends Category {
}
