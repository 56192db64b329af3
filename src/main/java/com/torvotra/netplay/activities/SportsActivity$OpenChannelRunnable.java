/*
 * Carries a resolved channel from the bridge thread to the UI thread, where run opens it through
 * the activity.
 */
package com.torvotra.netplay.activities;

import com.torvotra.netplay.models.LiveChannel;

public class SportsActivity$OpenChannelRunnable implements Runnable {
    private final SportsActivity activity;
    private final LiveChannel channel;

    public SportsActivity$OpenChannelRunnable(SportsActivity activity, LiveChannel channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void run() {
        SportsActivity owner = activity;
        LiveChannel resolved = channel;
        // Does nothing if either reference is null.
        if (owner != null && resolved != null) {
            owner.openChannel(resolved);
        }
    }
}
