/*
 * Receives a tap on a series.
 */
package com.torvotra.netplay.interfaces;

import com.torvotra.netplay.models.Series;

public interface SeriesListener {
    void SerieClickListener(Series serie);
}
