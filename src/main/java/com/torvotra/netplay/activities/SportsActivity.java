/*
 * Hosts a full-screen web page of sports games under a fixed header and turns the game the page
 * picks into a live channel from the local channel database. The page calls the bridge's openGame
 * with JSON on the WebView's background thread, and handleGameJson resolves it: first
 * selected_channel, then each entry of channels_resolved or canais. Each entry is resolved through
 * several name fields and search terms by findFirstChannel, which queries the channel DAO and lets
 * pickBestChannel take the first result of AdaptiveChannelGrouper's grouping. Results go back to
 * the UI thread as runnables that either open the channel or show a toast. The one shared field,
 * webView, is built in onCreate and released in onDestroy.
 */
package com.torvotra.netplay.activities;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.features.AdaptiveChannelGrouper;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.utils.Utils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportsActivity extends AppCompatActivity {
    /**
     * The only WebView; onBackPressed uses it for page history, and onDestroy nulls it so later
     * back presses fall through to the default behaviour.
     */
    private WebView webView;

    /**
     * Returns one channel for a free-text name, or null for null or blank input, no match, or any
     * failure in normalizing or querying.
     */
    private LiveChannel findFirstChannel(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        try {
            // Map common spellings to the names used in playlists
            String query = trimmed.toLowerCase(Locale.ROOT).replace("premium", "premiere").replace("sporv", "sportv")
                    .replace("cazetv", "caze").replace("hbo max", "max");
            // The normalized form is used only when non-empty, so a name that normalizes to
            // nothing is still searched in its lowercased form.
            String normalized = AdaptiveChannelGrouper.normalize(query);
            if (normalized.length() > 0) {
                query = normalized;
            }
            // Surrounds the query with % wildcards for a contains-style search.
            String pattern = "%" + query + "%";
            LiveChannel channel = pickBestChannel(AppDatabase.getInstance(this).liveChannelDao().searchByName(pattern));
            if (channel != null) {
                return channel;
            }
            // Fall back to searching word by word
            String[] words = query.split("\\s+");
            for (String word : words) {
                String token = word.replaceAll("[^a-z0-9]", "");
                if (isUsefulToken(token)) {
                    String tokenPattern = "%" + token + "%";
                    LiveChannel match = pickBestChannel(AppDatabase.getInstance(this).liveChannelDao()
                            .searchByName(tokenPattern));
                    if (match != null) {
                        return match;
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Always ends in exactly one posted action per call: an open on the first resolved channel, or
     * one of two toasts.
     */
    final void handleGameJson(String json) {
        try {
            JSONObject game = new JSONObject(json);
            JSONObject selected = game.optJSONObject("selected_channel");
            if (selected != null) {
                LiveChannel channel = resolveChannelObject(selected);
                if (channel != null) {
                    postOpenChannel(channel);
                    return;
                }
            }
            JSONArray channels = game.optJSONArray("channels_resolved");
            // canais is read only when channels_resolved is missing or not an array; an empty
            // channels_resolved array still blocks the fallback.
            if (channels == null) {
                channels = game.optJSONArray("canais");
            }
            if (channels != null) {
                int count = channels.length();
                for (int i = 0; i < count; i++) {
                    JSONObject entry = channels.optJSONObject(i);
                    if (entry != null) {
                        LiveChannel channel = resolveChannelObject(entry);
                        if (channel != null) {
                            postOpenChannel(channel);
                            return;
                        }
                    }
                }
            }
            // Tells the user no matching channel was found in their list.
            postToast("Nenhum canal correspondente foi encontrado na sua lista.");
        } catch (Throwable e) {
            postToast("N\u00e3o foi poss\u00edvel abrir este canal.");
        }
    }

    /**
     * Rejects tokens that would match too broadly: "hd" fails on length, "2024" on being all
     * digits, "canal" as a generic word, while "espn" passes.
     */
    private boolean isUsefulToken(String token) {
        if (token == null) {
            return false;
        }
        if (token.length() < 3) {
            return false;
        }
        if (token.matches("\\d+")) {
            return false;
        }
        return !token.equals("canal") && !token.equals("canais") && !token.equals("fhd") && !token.equals("h265")
                && !token.equals("hevc") && !token.equals("online") && !token.equals("brasil");
    }

    /**
     * Reached on the UI thread via OpenChannelRunnable; a channel with no category is loaded under
     * "all".
     */
    final void openChannel(LiveChannel channel) {
        if (channel == null) {
            return;
        }
        String categoryId = channel.getCategory_id();
        Utils.loadAction(this, channel, null, null, categoryId == null ? "all" : categoryId);
    }

    /**
     * Returns the first element of the grouped list, so the grouper's ordering decides which
     * channel wins; null or empty input, or an empty grouping, gives null.
     */
    private LiveChannel pickBestChannel(List<LiveChannel> channels) {
        if (channels != null && !channels.isEmpty()) {
            List<LiveChannel> grouped = AdaptiveChannelGrouper.group(channels);
            if (grouped != null && !grouped.isEmpty()) {
                return grouped.get(0);
            }
        }
        return null;
    }

    /**
     * Bridge calls arrive off the UI thread, so opening a channel and showing toasts are posted
     * rather than run directly.
     */
    private void postOpenChannel(LiveChannel channel) {
        runOnUiThread(new OpenChannelRunnable(this, channel));
    }

    private void postToast(String message) {
        runOnUiThread(new ToastRunnable(this, message));
    }

    /**
     * Keys are tried in fixed order, then search_terms in array order, and the first hit wins;
     * missing fields read as "" and are skipped, and blank search terms return null inside
     * findFirstChannel.
     */
    private LiveChannel resolveChannelObject(JSONObject entry) {
        if (entry == null) {
            return null;
        }
        String[] keys = {"target_group", "provider_name", "nome", "name"};
        for (String key : keys) {
            String value = entry.optString(key, "").trim();
            if (value.length() > 0) {
                LiveChannel channel = findFirstChannel(value);
                if (channel != null) {
                    return channel;
                }
            }
        }
        JSONArray terms = entry.optJSONArray("search_terms");
        if (terms != null) {
            int count = terms.length();
            for (int i = 0; i < count; i++) {
                LiveChannel channel = findFirstChannel(terms.optString(i, ""));
                if (channel != null) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Must run on the UI thread; ToastRunnable is the route that gets it there.
     */
    final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's history first and leaves the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);

        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(Color.BLACK);

        TextView header = new TextView(this);
        header.setText("ESPORTES");
        header.setTextColor(Color.WHITE);
        header.setTextSize(22);
        header.setGravity(Gravity.CENTER);
        header.setPadding(18, 18, 18, 18);
        // Opaque dark grey, set apart from the black page.
        header.setBackgroundColor(0xFF171717);
        shell.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        WebSettings settings = webView.getSettings();
        // JavaScript is required both for the page itself and for the script that DirectGameClient
        // injects.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Uses cached resources only while they are still valid, so each visit gets current games.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUserAgentString("NetPlay-Nexs-iPear/2.9");

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new DirectGameClient(this));
        // Exposes GameBridge to page scripts as window.Android, so the page calls
        // Android.openGame(json).
        webView.addJavascriptInterface(new GameBridge(this), "Android");
        // Zero height with weight 1 makes the WebView fill all space below the header.
        shell.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(shell);
        webView.loadUrl("https://sports.example/app/sports-app.php");
        webView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is stopped and destroyed before the field is nulled, so no later call
            // can touch a destroyed view.
            webView.removeAllViews();
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * After each page load, checks the launching intent for a netplay_game_uri and, when its idx
     * parameter is an integer, injects a script that opens that game's channel list on the page. The
     * index is checked before it is put into the script text, so anything other than a signed run of
     * digits injects nothing.
     */
    public static class DirectGameClient extends WebViewClient {
        private final SportsActivity activity;

        public DirectGameClient(SportsActivity activity) {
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

    /**
     * Exposed to page scripts as Android; openGame hands the page's game JSON to the activity on the
     * WebView's background thread, which is why the activity posts its UI work.
     */
    public static class GameBridge {
        private final SportsActivity activity;

        public GameBridge(SportsActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void openGame(String json) {
            if (activity != null) {
                activity.handleGameJson(json);
            }
        }
    }

    /**
     * Carries a resolved channel from the bridge thread to the UI thread, where run opens it through
     * the activity.
     */
    public static class OpenChannelRunnable implements Runnable {
        private final SportsActivity activity;
        private final LiveChannel channel;

        public OpenChannelRunnable(SportsActivity activity, LiveChannel channel) {
            this.activity = activity;
            this.channel = channel;
        }

        @Override
        public void run() {
            // Does nothing if either reference is null.
            if (activity != null && channel != null) {
                activity.openChannel(channel);
            }
        }
    }

    /**
     * Carries a message to the UI thread, where run shows it as a short toast through the activity;
     * nothing happens when the activity is null.
     */
    public static class ToastRunnable implements Runnable {
        private final SportsActivity activity;
        private final String message;

        public ToastRunnable(SportsActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.showToast(message);
            }
        }
    }
}
