/*
 * Tests the home screen HomeActivity, started with the intent the real login produced and waited
 * on until its loader view is gone. The tests cover card counts, opening rows directly or behind
 * the parental PIN, biometric results through ParentalAuthCallback, and PIN recovery. They also
 * cover play history, favourite broadcasts and receiver lifetime, and the sports entry points,
 * including the embedded WebView client. started() and clickAndGetDialog wrap the click-then-wait
 * steps the tests repeat.
 */
package com.torvotra.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chaos.view.PinView;
import com.torvotra.netplay.activities.SportsActivity;
import com.torvotra.netplay.activities.mobile.CanaisActivity2;
import com.torvotra.netplay.activities.mobile.DetailsMovieActivity;
import com.torvotra.netplay.activities.mobile.DetailsSerieActivity;
import com.torvotra.netplay.activities.mobile.HomeActivity;
import com.torvotra.netplay.activities.mobile.MoviesActivity2;
import com.torvotra.netplay.activities.mobile.SeriesActivity2;
import com.torvotra.netplay.fragments.mobile.HomeFragment;
import com.torvotra.netplay.fragments.mobile.ParentalAuthCallback;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.models.Vod;
import com.torvotra.netplay.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class HomeTest extends AppTest {
    /**
     * Kept so tests can pause, resume and destroy the home screen built in openHome.
     */
    private ActivityController<HomeActivity> controller;
    /**
     * Home screen under test, built with the login intent.
     */
    private HomeActivity home;

    @Before
    public void openHome() {
        // Passing login()'s intent gives the home screen the same extras a real login would.
        controller = Robolectric.buildActivity(HomeActivity.class, login()).setup();
        home = controller.get();
        // The loader view turns GONE once the rows are loaded, so every test starts with filled
        // lists.
        waitFor(() -> home.findViewById(R.id.loader_view).getVisibility() == View.GONE);
        idle();
    }

    private RecyclerView list(int id) {
        return home.findViewById(id);
    }

    private String started() {
        // Peeks without consuming, so the caller can still take the intent with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).peekNextStartedActivity().getComponent().getClassName();
    }

    private Dialog clickAndGetDialog(View row) {
        Dialog before = ShadowDialog.getLatestDialog();
        row.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void countsRowsAndCards() {
        // Each card shows its count as text: 7 live channels, 4 movies, 3 series.
        assertEquals("7", text(home.getWindow().getDecorView(), R.id.tv_lives_count));
        assertEquals("4", text(home.getWindow().getDecorView(), R.id.tv_movies_count));
        assertEquals("3", text(home.getWindow().getDecorView(), R.id.tv_series_count));
        assertEquals(7, list(R.id.rv_lives).getAdapter().getItemCount());
        assertEquals("Central do Brasil", text(row(list(R.id.rv_movies_recent_added), 0), R.id.name));
        assertEquals("Novela das Nove", text(row(list(R.id.rv_series_recent_added), 0), R.id.name));
        home.findViewById(R.id.card_tv).performClick();
        assertEquals(CanaisActivity2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.card_movies).performClick();
        assertEquals(MoviesActivity2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.card_series).performClick();
        assertEquals(SeriesActivity2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unlockedItemsOpenAtOnce() {
        row(list(R.id.rv_lives), 0).performClick();
        assertEquals(PlayerActivity.class.getName(), started());
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals("101", ((LiveChannel) player.getSerializableExtra("canal")).getStream_id());
        // Playing a channel puts it first in the stored history.
        assertEquals("101", Utils.getHistoryPlays(ctx).get(0).getStream_id());

        row(list(R.id.rv_movies_recent_added), 0).performClick();
        assertEquals(DetailsMovieActivity.class.getName(), started());
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals("1002", details.getStringExtra("movie_id"));
        // Building the details screen from the intent alone checks it can render from its extras.
        // The first child of its content view shows the movie name.
        DetailsMovieActivity movie = Robolectric.buildActivity(DetailsMovieActivity.class, details).setup().get();
        assertEquals("Central do Brasil", ((Vod) details.getSerializableExtra("vod")).getName());
        assertEquals("Central do Brasil", ((TextView) ((ViewGroup) movie.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void lockedItemAsksForThePin() {
        Utils.prefs(ctx).edit().putString("parental_password", "1234").commit();
        // Row 1 of the recent series belongs to category 21, so only that row is gated.
        lock("parental_series", "21");
        View locked = row(list(R.id.rv_series_recent_added), 1);

        Dialog dialog = clickAndGetDialog(locked);
        // Tapping the background dismisses the dialog and starts nothing.
        dialog.findViewById(R.id.showpin_bg).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        dialog = clickAndGetDialog(locked);
        PinView pin = dialog.findViewById(R.id.pinview);
        // A wrong four-digit PIN sets the error and keeps the dialog open. The right PIN closes it
        // and opens the series details with serie_id 2003.
        pin.setText("9999");
        assertEquals("Pin incorreto", pin.getError());
        assertNull(shadowOf(home).getNextStartedActivity());
        pin.setText("1234");
        assertFalse(dialog.isShowing());
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsSerieActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("2003", details.getStringExtra("serie_id"));
    }

    @Test
    public void biometricResultOpensTheItemOrFallsBackToThePin() {
        // The first stored movie is passed directly to new callbacks. The null arguments show
        // these three results need only the fragment and the item.
        Vod vod = query(db -> db.vodDao().getAll()).get(0);
        HomeFragment fragment = (HomeFragment) home.getSupportFragmentManager().getFragments().get(0);
        // Success opens the movie details, failure opens no dialog, and an error (code 7 here)
        // falls back to a showing PIN dialog.
        new ParentalAuthCallback(fragment, null, vod, null).onAuthenticationSucceeded(null);
        assertEquals(DetailsMovieActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Dialog before = ShadowDialog.getLatestDialog();
        new ParentalAuthCallback(fragment, null, vod, null).onAuthenticationFailed();
        assertSame(before, ShadowDialog.getLatestDialog());
        new ParentalAuthCallback(fragment, null, vod, null).onAuthenticationError(7, "bloqueado");
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forgottenPinIsShownForTheRightAnswer() {
        // A PIN other than the default one shows recovery reveals the stored value.
        Utils.prefs(ctx).edit().putString("parental_password", "4821").putString("parental_question", "Cor favorita?")
                .putString("parental_answer", "azul").commit();
        lock("parental_series", "21");
        Dialog pin = clickAndGetDialog(row(list(R.id.rv_series_recent_added), 1));
        pin.findViewById(R.id.btn_forgot_pass).performClick();
        Dialog recovery = ShadowDialog.getLatestDialog();
        // The forgot button closes the PIN dialog before recovery appears.
        assertFalse(pin.isShowing());
        assertEquals("Cor favorita?", text(recovery.getWindow().getDecorView(), R.id.tv_question));
        assertEquals("4821", recover(recovery, "azul"));
    }

    @Test
    public void historyShowsPlaysReplaysAndRemoves() {
        View history = home.findViewById(R.id.ll_historyplays);
        // The history section stays hidden while the history is empty.
        assertEquals(View.GONE, history.getVisibility());
        row(list(R.id.rv_lives), 1).performClick();
        assertEquals(PlayerActivity.class.getName(), started());
        shadowOf(home).getNextStartedActivity();
        // The pause/resume round trip makes the home screen reload history when it resumes.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, history.getVisibility());
        View entry = row(list(R.id.rv_history), 0);
        // Position 1 of the live row is channel 102, so history holds that entry.
        assertEquals("BR: Globo HD", text(entry, R.id.name));
        entry.performClick();
        assertEquals("102", ((LiveChannel) shadowOf(home).getNextStartedActivity().getSerializableExtra("canal")).getStream_id());
        // Removing the only entry hides the section and empties the stored history.
        entry.findViewById(R.id.btn_remove).performClick();
        assertEquals(View.GONE, history.getVisibility());
        assertTrue(Utils.getHistoryPlays(ctx).isEmpty());
    }

    @Test
    public void broadcastsRedrawTheRows() {
        // fav_lives holds favourite stream ids. FAV_STATUS_CHANGED redraws the rows, so channel
        // 101 gets the star.
        Utils.prefs(ctx).edit().putStringSet("fav_lives", Collections.singleton("101")).commit();
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("FAV_STATUS_CHANGED").putExtra("stream_id", "101"));
        idle();
        assertEquals("★", text(row(list(R.id.rv_lives), 0), R.id.marks));
        // UPDATE_GENERAL redraws every row from prefs: 101 loses its star and 102 gains one.
        Utils.prefs(ctx).edit().putStringSet("fav_lives", Collections.singleton("102")).commit();
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("UPDATE_GENERAL"));
        idle();
        assertEquals("", text(row(list(R.id.rv_lives), 0), R.id.marks));
        assertEquals("★", text(row(list(R.id.rv_lives), 1), R.id.marks));
    }

    @Test
    public void broadcastsReachTheRowsOnceUntilTheHomeIsDestroyed() {
        // One broadcast must reach the adapter exactly once after a pause/resume, and not at all
        // after destroy.
        controller.pause().resume();
        int[] redraws = {0};
        list(R.id.rv_lives).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // Delivered synchronously, so the redraw count is checked without idling.
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(new Intent("UPDATE_GENERAL"));
        assertEquals(1, redraws[0]);
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(new Intent("UPDATE_GENERAL"));
        assertEquals(1, redraws[0]);
    }

    @Test
    public void broadcastsBeforeTheRowsLoadChangeNothing() {
        // Not made visible, so the main looper has not yet run the posted init().
        HomeActivity early = Robolectric.buildActivity(HomeActivity.class).create().start().postCreate(null).resume().get();
        // Broadcasts sent before the rows exist must neither throw nor finish loading, so the
        // loader stays visible.
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(new Intent("FAV_STATUS_CHANGED").putExtra("stream_id", "1002"));
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(new Intent("UPDATE_GENERAL"));
        assertEquals(View.VISIBLE, early.findViewById(R.id.loader_view).getVisibility());
    }

    @Test
    public void sportsEntriesOpenTheSportsScreen() {
        // The sports entry is found by its view tag, not by id.
        home.getWindow().getDecorView().findViewWithTag("sports_home").performClick();
        assertEquals(SportsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        WebView web = home.findViewById(R.id.web_sports_home);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing the page makes the client inject a script through a javascript: URL.
        client.onPageFinished(web, "https://sports-feed.example/sports-app.php");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:(function(){var tries=0;"));
        // URIs of the app's own scheme are handled: true is returned and SportsActivity starts
        // with the full URI as netplay_game_uri. Other URLs return false and start nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "netplay://sports?idx=3"));
        Intent sports = shadowOf(home).getNextStartedActivity();
        assertEquals(SportsActivity.class.getName(), sports.getComponent().getClassName());
        assertEquals("netplay://sports?idx=3", sports.getStringExtra("netplay_game_uri"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://sports-feed.example/other"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
