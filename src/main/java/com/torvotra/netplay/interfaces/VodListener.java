/*
 * Receives a tap on a movie.
 */
package com.torvotra.netplay.interfaces;

import com.torvotra.netplay.models.Vod;

public interface VodListener {
    void VodClickListener(Vod vod);
}
