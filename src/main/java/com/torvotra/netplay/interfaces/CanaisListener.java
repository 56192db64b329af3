/*
 * Receives a tap on a live channel.
 */
package com.torvotra.netplay.interfaces;

import com.torvotra.netplay.models.LiveChannel;

public interface CanaisListener {
    void CanaisClickListener(LiveChannel channel);
}
