/*
 * After each page load, checks the launching intent for a netplay_game_uri and, when its idx
 * parameter is an integer, injects a script that opens that game's channel list on the page. The
 * index is checked before it is put into the script text, so anything other than a signed run of
 * digits injects nothing.
 */
package com.torvotra.netplay.activities;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SportsActivity$DirectGameClient extends WebViewClient {
    private final SportsActivity activity;

    public SportsActivity$DirectGameClient(SportsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Read on every page finish, so later navigations in the same activity inject the script
        // again.
        String gameUri = activity.getIntent().getStringExtra("netplay_game_uri");
        if (gameUri != null) {
            String idx = Uri.parse(gameUri).getQueryParameter("idx");
            // Only a plain number may be spliced into the script
            if (idx != null && idx.trim().matches("[+-]?\\d+")) {
                idx = idx.trim();
                // Scroll to the idx-th "where to watch" button and click it, retrying until the page has rendered it
                view.loadUrl("javascript:(function(){var idx=parseInt('" + idx + "',10),tries=0;function tx(e){return ((e&&e.innerText)||'').replace(/\\s+/g,' ').trim();}function go(){tries++;var a=[].slice.call(document.querySelectorAll('button,a,[role=button]')).filter(function(e){return /onde assistir|\\d+\\s*canais?/i.test(tx(e));});var b=a[idx];if(b){var c=b;for(var i=0;i<6&&c&&c!==document.body;i++,c=c.parentElement){if(c.getBoundingClientRect().height>70){c.scrollIntoView({behavior:'instant',block:'center'});break;}}setTimeout(function(){b.click();},300);return;}if(tries<20)setTimeout(go,600);}setTimeout(go,500);})();");
            }
        }
    }
}
