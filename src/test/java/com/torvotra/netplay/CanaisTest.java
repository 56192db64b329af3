/*
 * Tests the live channel screen CanaisActivity2 after a real login, with parental PIN "1234"
 * stored. The tests cover category filtering, grid/list mode, the PIN and biometric gates on
 * locked categories, PIN recovery, search, favourites, and receivers being dropped on destroy.
 * Each test starts from open(), which waits until both the channel and category lists have
 * adapters. pickCategory, pinDialogAfter and played wrap the recurring click-then-wait steps. The
 * counts asserted (4 categories, 7 channels) are those the local provider serves.
 */
package com.torvotra.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chaos.view.PinView;
import com.ferfalk.simplesearchview.SimpleSearchView;
import com.torvotra.netplay.activities.mobile.CanaisActivity2;
import com.torvotra.netplay.adapter.CanaisAdapter;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.utils.Utils;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

public class CanaisTest extends AppTest {
    /**
     * Kept so a test can drive the lifecycle (pause, resume, stop, destroy) of the screen it
     * opened.
     */
    private ActivityController<CanaisActivity2> controller;
    /**
     * The screen last built by open(); the list and button helpers look views up in it.
     */
    private CanaisActivity2 screen;

    @Before
    public void loginFirst() {
        login();
        // This is the PIN the locked-category dialogs compare against. It is committed before any
        // test opens the screen.
        Utils.prefs(ctx).edit().putString("parental_password", "1234").commit();
    }

    private CanaisActivity2 open() {
        controller = Robolectric.buildActivity(CanaisActivity2.class).setup();
        screen = controller.get();
        // Both adapters are set only once loading ends. Waiting for both keeps counts from being
        // read on a half-built screen.
        waitFor(() -> list(R.id.rv_conteudos).getAdapter() != null && list(R.id.rv_categories).getAdapter() != null);
        idle();
        return screen;
    }

    private RecyclerView list(int id) {
        return screen.findViewById(id);
    }

    private MaterialButton categoriesButton() {
        return screen.findViewById(R.id.btn_categories);
    }

    private void pickCategory(int position) {
        categoriesButton().performClick();
        // Guards that the first click opened the category panel before a row in it is clicked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.container_categories).getVisibility());
        row(list(R.id.rv_categories), position).performClick();
        // The panel closing shows the pick was handled. Any follow-up, such as a PIN dialog, is
        // then run by idle.
        waitFor(() -> screen.findViewById(R.id.container_categories).getVisibility() == View.GONE);
        idle();
    }

    private Dialog pinDialogAfter(Runnable click) {
        // Remembers the latest dialog so a new one is detected by identity. This also works when
        // no dialog was shown yet and before is null.
        Dialog before = ShadowDialog.getLatestDialog();
        click.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private Intent played() {
        // peek waits without consuming, then getNext takes the intent, so a later played() call
        // sees only a later start.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void categoriesLoadTheirChannels() {
        open();
        assertEquals(4, list(R.id.rv_categories).getAdapter().getItemCount());
        assertEquals("Todos", categoriesButton().getText().toString());
        assertEquals(7, list(R.id.rv_conteudos).getAdapter().getItemCount());
        pickCategory(2);
        assertEquals(View.GONE, screen.findViewById(R.id.container_categories).getVisibility());
        assertEquals(View.VISIBLE, categoriesButton().getVisibility());
        assertEquals("Notícias", categoriesButton().getText().toString());
        waitFor(() -> list(R.id.rv_conteudos).getAdapter().getItemCount() == 3);
        pickCategory(1);
        // This category's button text ends with a space, while its row name on the next line does
        // not; both exact forms are pinned.
        assertEquals("Esportes ", categoriesButton().getText().toString());
        assertEquals("Esportes", text(row(list(R.id.rv_categories), 1), R.id.name));
        categoriesButton().performClick();
        // Opening the panel makes the button INVISIBLE, keeping its space, whereas closing the
        // panel above left it VISIBLE.
        assertEquals(View.INVISIBLE, categoriesButton().getVisibility());
        screen.findViewById(R.id.fab_close_categories).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.container_categories).getVisibility());
    }

    @Test
    public void gridAndListModesAreKept() {
        open();
        CanaisAdapter adapter = (CanaisAdapter) list(R.id.rv_conteudos).getAdapter();
        ImageView icon = screen.findViewById(R.id.icon_button_extra);
        screen.findViewById(R.id.btn_extra).performClick();
        // The first click switches to mode 1: one column, the grid icon, and mode_view stored as
        // 1. The second click returns to mode 0, with columns from calculateNoOfColumns(screen,
        // 120) and the menu icon.
        assertEquals(1, adapter.getModeView());
        assertEquals(1, ((GridLayoutManager) list(R.id.rv_conteudos).getLayoutManager()).getSpanCount());
        assertEquals(R.drawable.ic_mode_grid, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(1, Utils.prefs(ctx).getInt("mode_view", 0));
        screen.findViewById(R.id.btn_extra).performClick();
        assertEquals(0, adapter.getModeView());
        assertEquals(CanaisActivity2.calculateNoOfColumns(screen, 120), ((GridLayoutManager) list(R.id.rv_conteudos).getLayoutManager()).getSpanCount());
        assertEquals(R.drawable.ic_bottom_menu, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Reopening with mode_view 1 stored shows that the saved mode is read when the screen is
        // created.
        Utils.prefs(ctx).edit().putInt("mode_view", 1).commit();
        open();
        assertEquals(1, ((CanaisAdapter) list(R.id.rv_conteudos).getAdapter()).getModeView());
        Utils.prefs(ctx).edit().putInt("mode_view", 0).commit();
        // UPDATE_GENERAL with the ischannel and isplayer extras makes the open screen reapply
        // mode_view, now 0.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("UPDATE_GENERAL").putExtra("ischannel", true).putExtra("isplayer", true));
        idle();
        assertEquals(0, ((CanaisAdapter) list(R.id.rv_conteudos).getAdapter()).getModeView());
    }

    @Test
    public void lockedCategoryNeedsThePin() {
        // The lock is written before open(), so the screen sees it when it loads.
        lock("parental_lives", "3");
        open();
        // Picking position 3 opens the PIN dialog instead of filtering.
        Dialog dialog = pinDialogAfter(() -> pickCategory(3));
        // Tapping the dialog background dismisses it without a PIN, so the button and list stay on
        // all 7 channels.
        dialog.findViewById(R.id.showpin_bg).performClick();
        idle();
        assertEquals("Todos", categoriesButton().getText().toString());
        assertEquals(7, list(R.id.rv_conteudos).getAdapter().getItemCount());

        dialog = pinDialogAfter(() -> pickCategory(3));
        ((PinView) dialog.findViewById(R.id.pinview)).setText("1234");
        waitFor(() -> list(R.id.rv_conteudos).getAdapter().getItemCount() == 1);
        assertEquals("Adultos", categoriesButton().getText().toString());
        row(list(R.id.rv_conteudos), 0).performClick();
        // The player intent carries the category id of the channel played.
        assertEquals("3", played().getStringExtra("category_id"));
    }

    @Test
    public void aFailedFingerprintKeepsThePromptAndAnErrorAsksForThePin() throws Exception {
        lock("parental_lives", "3");
        open();
        // Cancelling the PIN dialog leaves the screen on the biometric path tested below.
        pinDialogAfter(() -> pickCategory(3)).cancel();
        BiometricViewModel model = new ViewModelProvider(screen).get(BiometricViewModel.class);
        // getClientCallback is not public, so the callback the screen gave the activity-scoped
        // BiometricViewModel is fetched by reflection.
        Method clientCallback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        clientCallback.setAccessible(true);
        BiometricPrompt.AuthenticationCallback callback = (BiometricPrompt.AuthenticationCallback) clientCallback.invoke(model);
        Dialog before = ShadowDialog.getLatestDialog();
        callback.onAuthenticationFailed();
        // A failed fingerprint opens no new dialog, so the prompt stays in charge.
        assertSame(before, ShadowDialog.getLatestDialog());
        // An error, here the negative button, falls back to a new PIN dialog that is showing.
        callback.onAuthenticationError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Digitar PIN");
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void broadcastsReachTheScreenOnceUntilItIsDestroyed() {
        open();
        // A pause/resume round trip must not register the receivers twice: one broadcast below has
        // to give exactly one change notification.
        controller.pause().resume();
        int[] changes = {0};
        list(R.id.rv_conteudos).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changes[0]++;
            }
        });
        Intent favourite = new Intent("FAV_STATUS_CHANGED").putExtra("stream_id", "101");
        // sendBroadcastSync delivers on the calling thread, so the count can be checked at once
        // without idling.
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(favourite);
        assertEquals(1, changes[0]);
        // After destroy the same broadcast must no longer reach the adapter, so the count stays 1.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(favourite);
        assertEquals(1, changes[0]);
    }

    @Test
    public void forgottenPinIsShownForTheRightAnswer() {
        Utils.prefs(ctx).edit().putString("parental_question", "Cor?").putString("parental_answer", "azul").commit();
        lock("parental_lives", "3");
        open();
        // The PIN dialog's forgot button replaces it with the recovery dialog, taken next as the
        // latest dialog.
        pinDialogAfter(() -> pickCategory(3)).findViewById(R.id.btn_forgot_pass).performClick();
        Dialog recovery = ShadowDialog.getLatestDialog();
        assertEquals("Cor?", text(recovery.getWindow().getDecorView(), R.id.tv_question));
        // recover tries an empty, a wrong and the right answer. The right one reveals the stored
        // PIN.
        assertEquals("1234", recover(recovery, "azul"));
        recovery.findViewById(R.id.dialog_close).performClick();
        assertFalse(recovery.isShowing());
        // Closing recovery without entering the PIN leaves the filter on all channels.
        assertEquals("Todos", categoriesButton().getText().toString());
    }

    @Test
    public void allChannelsCheckEachChannelsCategory() {
        lock("parental_lives", "3");
        open();
        // In the unfiltered list, an unlocked channel plays at once.
        row(list(R.id.rv_conteudos), 0).performClick();
        assertEquals("101", ((LiveChannel) played().getSerializableExtra("canal")).getStream_id());
        // Row 6, the last of the 7 channels, belongs to locked category 3. Its category is checked
        // even in the unfiltered list, so it shows the padlock mark and asks for the PIN.
        View locked = row(list(R.id.rv_conteudos), 6);
        assertEquals("🔒", text(locked, R.id.marks));
        Dialog dialog = pinDialogAfter(locked::performClick);
        ((PinView) dialog.findViewById(R.id.pinview)).setText("1234");
        assertEquals("301", ((LiveChannel) played().getSerializableExtra("canal")).getStream_id());
    }

    @Test
    public void searchListsMatchesAndBackClosesIt() {
        open();
        MaterialToolbar toolbar = screen.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_search, 0));
        SimpleSearchView search = screen.findViewById(R.id.searchView);
        assertTrue(search.isSearchOpen());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_search).getVisibility());
        // The search field is the first child of the search view.
        EditText field = (EditText) search.getChildAt(0);
        field.setText("glo");
        // "glo" matches 3 channels. "zzz" shows the no-result container, and an empty query shows
        // the info container.
        waitFor(() -> list(R.id.rv_search).getAdapter() != null && list(R.id.rv_search).getAdapter().getItemCount() == 3);
        field.setText("zzz");
        waitFor(() -> screen.findViewById(R.id.container_search_noresult).getVisibility() == View.VISIBLE);
        field.setText("");
        waitFor(() -> screen.findViewById(R.id.container_search_info).getVisibility() == View.VISIBLE);
        field.setText("espn");
        waitFor(() -> list(R.id.rv_search).getAdapter().getItemCount() == 1);
        row(list(R.id.rv_search), 0).performClick();
        assertEquals("202", ((LiveChannel) played().getSerializableExtra("canal")).getStream_id());

        // The first back press closes the search instead of leaving; only the second finishes the
        // screen.
        screen.onBackPressed();
        assertFalse(search.isSearchOpen());
        assertEquals(View.GONE, screen.findViewById(R.id.fl_search).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void favouritesAreToggledAndListed() {
        open();
        // A long click toggles the favourite and stores it at once, so prefs show it before any
        // redraw.
        row(list(R.id.rv_conteudos), 3).performLongClick();
        assertTrue(Utils.getFavorites(ctx).contains("201"));
        idle();
        assertEquals("★", text(row(list(R.id.rv_conteudos), 3), R.id.marks));

        ((TabLayout) screen.findViewById(R.id.tabs2)).getTabAt(1).select();
        idle();
        assertEquals(View.GONE, list(R.id.rv_conteudos).getVisibility());
        assertEquals(View.GONE, categoriesButton().getVisibility());
        assertFalse(((MaterialToolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());
        ViewGroup favourites = screen.findViewById(R.id.fragmentContainer);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        RecyclerView favouriteList = (RecyclerView) favourites.getChildAt(0);
        waitFor(() -> favouriteList.getAdapter().getItemCount() == 1);
        row(favouriteList, 0).performClick();
        assertEquals("201", ((LiveChannel) played().getSerializableExtra("canal")).getStream_id());
        // A long click in the favourites list removes the favourite, so the list empties.
        row(favouriteList, 0).performLongClick();
        waitFor(() -> favouriteList.getAdapter().getItemCount() == 0);
    }
}
