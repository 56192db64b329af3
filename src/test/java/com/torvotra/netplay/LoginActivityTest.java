/*
 * Robolectric tests of LoginActivity covering a successful login, a rejected one, the
 * required-field checks, editing a stored playlist, the back path into the playlist manager, the
 * TV layout, and the add-new-list shortcut. Each test first sets preferences or saved playlists,
 * then builds the activity so its setup reads that state. It then checks the started intents,
 * toasts, field errors, stored preferences and database counts that follow. The helpers login,
 * typeLogin, query, waitFor and idle, and the context ctx, are inherited from AppTest and shared
 * with the other test classes.
 */
package com.torvotra.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvotra.netplay.activities.mobile.HomeActivity;
import com.torvotra.netplay.activities.mobile.PlaylistsManagerMobile;
import com.torvotra.netplay.models.Playlist;
import com.torvotra.netplay.utils.Utils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class LoginActivityTest extends AppTest {

    @Test
    public void loginStoresTheAccountAndOpensTheMobileHome() {
        // The intent returned by login() is the one that opened the next screen, so its component
        // shows which home, mobile or TV, was chosen.
        Intent home = login();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(Utils.isLogged(ctx));
        assertEquals("demo", Utils.getPlaylists(ctx).get(0).getUsername());
        // The current playlist is kept as a string in preferences, and only its containing the
        // password is checked, not its exact format.
        assertTrue(Utils.prefs(ctx).getString("current_playlist", "").contains("demo123"));
        // These are the sizes the test expects for the demo account: 7 live channels in 3
        // categories, 4 movies in 3, and 3 series in 2. They must change if that account's data
        // does.
        assertEquals(7, (int) query(db -> db.liveChannelDao().getLiveCount()));
        assertEquals(3, query(db -> db.liveCategoryDao().getAll()).size());
        assertEquals(4, (int) query(db -> db.vodDao().getVodCount()));
        assertEquals(3, query(db -> db.vodCategoryDao().getAll()).size());
        assertEquals(3, (int) query(db -> db.seriesDao().getSerieCount()));
        assertEquals(2, query(db -> db.seriesCategoryDao().getAll()).size());
    }

    @Test
    public void aDestroyedLoginScreenNoLongerHearsLoginChanges() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // setup() has already run create, start and resume, and this tears the screen down so its
        // receiver should no longer be registered.
        controller.pause().stop().destroy();
        // sendBroadcastSync delivers on this thread before returning. If the destroyed screen
        // still reacted by finishing, isFinishing would already be true on the next line.
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(new Intent("LOGGED_CHANGED"));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void loginOpensTheTvHomeWhenIsTvIsStored() {
        // commit writes synchronously, so the flag is stored before login runs.
        Utils.prefs(ctx).edit().putBoolean("is_tv", true).commit();
        assertEquals(com.torvotra.netplay.activities.tv.HomeActivity.class.getName(), login().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordToastsAndStoresNothing() {
        LoginActivity login = typeLogin("demo", "wrong");
        // The rejection arrives asynchronously, so the test polls until a toast exists rather than
        // asserting at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(Utils.isLogged(ctx));
        assertTrue(Utils.getPlaylists(ctx).isEmpty());
        // Zero live channels shows that a rejected login fills nothing into the database.
        assertEquals(0, (int) query(db -> db.liveChannelDao().getLiveCount()));
    }

    @Test
    public void emptyFieldsAreRequired() {
        // Each empty field is tried on its own screen, and the error is read only after idle() has
        // run pending work.
        LoginActivity login = typeLogin("", "demo123");
        idle();
        assertEquals("Campo obrigatório", ((TextInputEditText) login.findViewById(R.id.et_username)).getError());
        login = typeLogin("demo", "");
        idle();
        assertEquals("Campo obrigatório", ((TextInputEditText) login.findViewById(R.id.et_password)).getError());
        // No toast, no started activity and no login together show that validation stops the login
        // before it begins.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Utils.isLogged(ctx));
    }

    @Test
    public void editingAPlaylistSavesItAndFinishes() {
        // Two saved playlists let the test check that editing replaces only the matching one at
        // index 0 and leaves the second intact.
        Utils.savePlaylists(ctx, Arrays.asList(new Playlist("old", "1"), new Playlist("other", "2")));
        // A playlist extra puts the screen in edit mode, which the title, prefilled fields and
        // button label below confirm.
        Intent intent = new Intent(ctx, LoginActivity.class).putExtra("playlist", new Playlist("old", "1"));
        LoginActivity edit = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("Editar Acesso", ((TextView) edit.findViewById(R.id.tv_info)).getText().toString());
        assertEquals("old", ((TextInputEditText) edit.findViewById(R.id.et_username)).getText().toString());
        assertEquals("1", ((TextInputEditText) edit.findViewById(R.id.et_password)).getText().toString());
        assertEquals("Salvar", ((MaterialButton) edit.findViewById(R.id.btn_login)).getText().toString());
        ((TextInputEditText) edit.findViewById(R.id.et_password)).setText("new");
        // In edit mode the main button saves and finishes instead of logging in.
        edit.findViewById(R.id.btn_login).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("new", Utils.getPlaylists(ctx).get(0).getPassword());
        assertEquals("2", Utils.getPlaylists(ctx).get(1).getPassword());

        // A second edit screen shows that, while editing, the playlists button also just finishes,
        // unlike the fresh screen in the next test, which opens the manager.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        again.findViewById(R.id.btn_playlists).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void backOpensThePlaylistsWhichOpenOneForEditing() {
        Utils.savePlaylists(ctx, Arrays.asList(new Playlist("demo", "demo123")));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_playlists).performClick();
        // getNextStartedActivity removes the recorded intent, so each started intent can be read
        // only once.
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(PlaylistsManagerMobile.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("isback", false));

        // The manager is built from the exact intent the login screen started, so it sees the
        // isback extra.
        PlaylistsManagerMobile manager = Robolectric.buildActivity(PlaylistsManagerMobile.class, back).setup().get();
        // The list is taken as the first child of the content view rather than by id.
        ListView list = (ListView) ((android.view.ViewGroup) manager.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the only row is expected to start an edit carrying that playlist as a
        // serializable extra.
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(manager).getNextStartedActivity();
        assertEquals("demo", ((Playlist) edit.getSerializableExtra("playlist")).getUsername());
    }

    @Test
    public void tvLayoutMovesFocusDownAndRecoloursFocusedButtons() {
        // With the leanback feature on, the first build detects a TV and stores is_tv. The second
        // screen, built afterwards, is the one checked for the TV layout.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(Utils.prefs(ctx).getBoolean("is_tv", false));

        LoginActivity tv = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(R.id.et_password, tv.findViewById(R.id.et_username).getNextFocusDownId());
        MaterialButton login = tv.findViewById(R.id.btn_login);
        MaterialButton playlists = tv.findViewById(R.id.btn_playlists);
        // The focus listeners are called directly rather than through real focus movement. The
        // login button recolours its fill tint and the playlists button its stroke.
        login.getOnFocusChangeListener().onFocusChange(login, true);
        playlists.getOnFocusChangeListener().onFocusChange(playlists, true);
        int accent = ctx.getColor(R.color.colorAccent);
        assertEquals(accent, login.getBackgroundTintList().getDefaultColor());
        assertEquals(accent, playlists.getStrokeColor().getDefaultColor());
        login.getOnFocusChangeListener().onFocusChange(login, false);
        playlists.getOnFocusChangeListener().onFocusChange(playlists, false);
        int gray = ctx.getColor(R.color.gray_darkest);
        assertEquals(gray, login.getBackgroundTintList().getDefaultColor());
        assertEquals(gray, playlists.getStrokeColor().getDefaultColor());
    }

    @Test
    public void addingANewListWhileLoggedInOpensTheHome() {
        // With is_logged already true and is_tv false, the add_new_list extra makes setup open the
        // mobile home and finish without any typing.
        Utils.prefs(ctx).edit().putBoolean("is_logged", true).putBoolean("is_tv", false).commit();
        Intent intent = new Intent(ctx, LoginActivity.class).putExtra("add_new_list", true).putExtra("playlist", new Playlist("a", "b"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
