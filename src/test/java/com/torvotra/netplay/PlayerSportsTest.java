/*
 * Robolectric tests of the player and the sports screen. They cover the retry-then-fallback path
 * for a failing live stream, the loader and retry counter reacting to player state, and the
 * picture-in-picture control following play and pause. They also cover SportsActivity turning game
 * JSON from its page into a channel to open. Each test logs in first so the database holds the
 * account's channels, and keeps a login screen as the host that starts the player. The private
 * helpers find the player view, web view and bridge by child position, so reordering those layouts
 * breaks them.
 */
package com.torvotra.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.torvotra.netplay.activities.SportsActivity;
import com.torvotra.netplay.activities.SportsActivity.GameBridge;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executors;

public class PlayerSportsTest extends AppTest {
    /**
     * Used only as the activity from which Utils.initializePlayer starts the player.
     */
    private LoginActivity host;

    @Before
    public void loginFirst() {
        login();
        host = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Assumes the player layout's root holds the PlayerView as its first child.
     */
    private static Player player(PlayerActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((PlayerView) root.getChildAt(0)).getPlayer();
    }

    /**
     * With FLAG_NO_CREATE the call returns null unless a matching broadcast PendingIntent for this
     * request code was already registered. This lets the test see whether a control was published
     * without creating one.
     */
    private PendingIntent pipAction(int requestCode) {
        return PendingIntent.getBroadcast(ctx, requestCode, new Intent("media_control").setPackage(ctx.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void failingStreamIsRetriedThenItsVariantsThenGivenUp() {
        // The first channel of category 2, whose address the check below expects to end in stream
        // id 101.
        LiveChannel globo = query(db -> db.liveChannelDao().getChannelsByCategoryId("2")).get(0);
        Utils.initializePlayer(host, "live", globo, null, null, globo.getStream_id(), null, 0L, "2");
        // The intent the host started is handed to a real PlayerActivity.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(player(activity).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/demo/demo123/101.m3u8"));
        // The stream is expected to fail twice on the same address, each time with a counted toast
        // out of 2. The variant addresses 102 and 103 follow, and then a final failure toast.
        waitFor(() -> ShadowToast.showedToast("Erro na reprodução. Tentando novamente (1/2)"));
        waitFor(() -> ShadowToast.showedToast("Erro na reprodução. Tentando novamente (2/2)"));
        waitFor(() -> player(activity).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/102.m3u8"));
        waitFor(() -> player(activity).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/103.m3u8"));
        waitFor(() -> ShadowToast.showedToast("Falha na reprodução após 2 tentativas"));
        // Three toasts in all shows the switches to variant addresses are made without a toast.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(View.GONE, PlayerActivity.getLoadingView(activity).getVisibility());
        // Giving up leaves the loader hidden and the counter back at 0.
        assertEquals(0, PlayerActivity.getRetryCount(activity));
    }

    @Test
    public void readyStateHidesTheLoaderAndResetsTheRetries() {
        // Built with no intent, so only the listener's effect on the loader and counter is
        // checked.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        PlayerErrorListener listener = new PlayerErrorListener(activity);
        listener.onPlaybackStateChanged(Player.STATE_BUFFERING);
        assertEquals(View.VISIBLE, PlayerActivity.getLoadingView(activity).getVisibility());
        // Fakes two earlier failures so the ready state can be seen to reset them.
        PlayerActivity.setRetryCount(activity, 2);
        listener.onPlaybackStateChanged(Player.STATE_READY);
        assertEquals(View.GONE, PlayerActivity.getLoadingView(activity).getVisibility());
        assertEquals(0, PlayerActivity.getRetryCount(activity));

        // Once the activity is finishing, an error, here null, must produce no toast and no retry.
        activity.finish();
        listener.onPlayerError(null);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, PlayerActivity.getRetryCount(activity));
    }

    @Test
    public void pictureInPictureActionFollowsPlayback() throws Exception {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        PlayerErrorListener listener = new PlayerErrorListener(activity);
        listener.onIsPlayingChanged(true);
        // Without the picture-in-picture feature, no control is published.
        assertNull(pipAction(2));

        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        listener.onIsPlayingChanged(true);
        // While playing, the published control carries control_type 2. After a pause, control 1
        // carries 1.
        assertEquals(2, shadowOf(pipAction(2)).getSavedIntent().getIntExtra("control_type", 0));
        listener.onIsPlayingChanged(false);
        PendingIntent play = pipAction(1);
        assertEquals(1, shadowOf(play).getSavedIntent().getIntExtra("control_type", 0));
        // Sending control 1 back to the activity should resume the player, seen as playWhenReady.
        play.send();
        idle();
        assertTrue(player(activity).getPlayWhenReady());
    }

    private SportsActivity sports(Intent intent) {
        return Robolectric.buildActivity(SportsActivity.class, intent).setup().get();
    }

    private static WebView web(SportsActivity activity) {
        ViewGroup shell = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The web view is the second child of the shell under the content view.
        return (WebView) shell.getChildAt(1);
    }

    /** Calls the page's bridge off the UI thread, as the WebView does, and returns what opened. */
    private String openGame(SportsActivity activity, String json) throws Exception {
        // The object the page's scripts reach under the name Android.
        GameBridge bridge = (GameBridge) shadowOf(web(activity)).getJavascriptInterface("Android");
        // get() waits for the call on the worker thread, and any UI work it posted then runs in
        // idle().
        Executors.newSingleThreadExecutor().submit(() -> bridge.openGame(json)).get();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Returns the stream id of the started channel extra, or null when nothing was started.
        return opened == null ? null : ((LiveChannel) opened.getSerializableExtra("canal")).getStream_id();
    }

    @Test
    public void gamesResolveToChannels() throws Exception {
        SportsActivity activity = sports(new Intent(ctx, SportsActivity.class));
        // Each JSON shape names the channel in a different field: selected_channel.name,
        // channels_resolved entries with provider_name or nome, search_terms with an empty first
        // term, and target_group. The expected ids show which entry each must resolve to.
        assertEquals("101", openGame(activity, "{\"selected_channel\":{\"name\":\"Globo\"}}"));
        assertEquals("201", openGame(activity, "{\"channels_resolved\":[{\"provider_name\":\"Canal X\"},{\"nome\":\"Sporv\"}]}"));
        assertEquals("203", openGame(activity, "{\"canais\":[{\"search_terms\":[\"\",\"Premium Clubes\"]}]}"));
        assertEquals("202", openGame(activity, "{\"canais\":[{\"target_group\":\"ESPN Brasil Ao Vivo\"}]}"));
        // No toast shows all four shapes found a channel.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unresolvedGamesToast() throws Exception {
        SportsActivity activity = sports(new Intent(ctx, SportsActivity.class));
        // The test expects no match here, even though selected_channel.name Globo matched above.
        assertNull(openGame(activity, "{\"channels_resolved\":[],\"canais\":[{\"name\":\"Globo\"}]}"));
        assertEquals("Nenhum canal correspondente foi encontrado na sua lista.", ShadowToast.getTextOfLatestToast());
        assertNull(openGame(activity, "{\"canais\":[{\"name\":\"Futebol\"}]}"));
        // The second miss gives a second toast.
        assertEquals(2, ShadowToast.shownToastCount());
        // Input that is not JSON gets a different toast from a channel that is not found.
        assertNull(openGame(activity, "not json"));
        assertEquals("Não foi possível abrir este canal.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void directGameScriptOnlyForASignedIndexAndBackWalksHistory() {
        // idx=-2 is a signed integer, so when the page finishes loading a script carrying it is
        // loaded as a javascript: URL.
        SportsActivity activity = sports(new Intent(ctx, SportsActivity.class).putExtra("netplay_game_uri", "netplay://sports?idx=-2"));
        WebView web = web(activity);
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://sports.example/app/sports-app.php");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:(function(){var idx=parseInt('-2',10)"));

        // %3B decodes to a semicolon, so this index is not a plain signed integer. No script may
        // be loaded, and the page URL stays the last loaded.
        activity = sports(new Intent(ctx, SportsActivity.class).putExtra("netplay_game_uri", "netplay://sports?idx=2%3Balert(1)"));
        web = web(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://sports.example/app/sports-app.php");
        assertEquals("https://sports.example/app/sports-app.php", shadowOf(web).getLastLoadedUrl());

        // Back walks the web view's history while it can go back, and finishes the activity only
        // when it cannot.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
