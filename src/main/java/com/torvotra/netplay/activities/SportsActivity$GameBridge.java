/*
 * Exposed to page scripts as Android; openGame hands the page's game JSON to the activity on the
 * WebView's background thread, which is why the activity posts its UI work.
 */
package com.torvotra.netplay.activities;

import android.webkit.JavascriptInterface;

public class SportsActivity$GameBridge {
    private final SportsActivity activity;

    public SportsActivity$GameBridge(SportsActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openGame(String json) {
        SportsActivity owner = this.activity;
        if (owner != null) {
            owner.handleGameJson(json);
        }
    }
}
