/*
 * The login button. Empty fields get "Campo obrigatório". In edit mode the new username and
 * password replace the edited playlist among the saved ones and the screen closes. Otherwise the
 * provider's server (the server_url preference, else R.string.server_url) is asked off the UI
 * thread whether the account is valid; a valid one has its live, movie and series categories and
 * items stored in AppDatabase, becomes the current saved playlist, sets is_logged, sends
 * LOGGED_CHANGED and opens the TV or mobile home.
 */
package com.torvotra.netplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.models.Category;
import com.torvotra.netplay.models.LiveCategory;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.models.Playlist;
import com.torvotra.netplay.models.Series;
import com.torvotra.netplay.models.SeriesCategory;
import com.torvotra.netplay.models.Vod;
import com.torvotra.netplay.models.VodCategory;
import com.torvotra.netplay.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.function.Function;

import helpers.ViewHelpers;

class LoginActivity$2 implements View.OnClickListener {
    private final LoginActivity loginActivity;
    private final Intent intent;

    LoginActivity$2(LoginActivity loginActivity, Intent intent) {
        this.loginActivity = loginActivity;
        this.intent = intent;
    }

    /** The provider's base address, ending in a slash. */
    static String serverUrl(Context context) {
        String url = Utils.prefs(context).getString("server_url", context.getString(R.string.server_url));
        return url.endsWith("/") ? url : url + "/";
    }

    @Override
    public void onClick(View view) {
        TextInputEditText usernameEditText = LoginActivity.getUsernameEditText(loginActivity);
        TextInputEditText passwordEditText = LoginActivity.getPasswordEditText(loginActivity);
        if (ViewHelpers.isEmpty(usernameEditText)) {
            usernameEditText.setError("Campo obrigatório");
            return;
        }
        if (ViewHelpers.isEmpty(passwordEditText)) {
            passwordEditText.setError("Campo obrigatório");
            return;
        }
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (LoginActivity.isEditMode(loginActivity)) {
            Playlist edited = (Playlist) intent.getSerializableExtra("playlist");
            List<Playlist> playlists = Utils.getPlaylists(loginActivity);
            for (int i = 0; i < playlists.size(); i++) {
                if (sameAccount(playlists.get(i), edited)) {
                    playlists.set(i, new Playlist(username, password));
                }
            }
            Utils.savePlaylists(loginActivity, playlists);
            loginActivity.finish();
            return;
        }
        Executors.newSingleThreadExecutor().execute(() -> login(username, password));
    }

    private static boolean sameAccount(Playlist a, Playlist b) {
        return Objects.equals(a.getUsername(), b.getUsername()) && Objects.equals(a.getPassword(), b.getPassword());
    }

    private void login(String username, String password) {
        String base = serverUrl(loginActivity);
        String api = base + "player_api.php?username=" + encode(username) + "&password=" + encode(password);
        try {
            JSONObject userInfo = new JSONObject(get(api)).optJSONObject("user_info");
            if (userInfo == null || userInfo.optInt("auth") != 1) {
                toast("Usuário ou senha inválidos");
                return;
            }
            List<LiveCategory> liveCategories = list(api + "&action=get_live_categories", o -> category(o, new LiveCategory()));
            List<LiveChannel> channels = list(api + "&action=get_live_streams", o -> {
                LiveChannel channel = Utils.toChannel(o);
                channel.setStream_url(base + "live/" + encode(username) + "/" + encode(password) + "/" + channel.getStream_id() + ".m3u8");
                return channel;
            });
            List<VodCategory> vodCategories = list(api + "&action=get_vod_categories", o -> category(o, new VodCategory()));
            List<Vod> vods = list(api + "&action=get_vod_streams", o -> {
                Vod vod = new Vod();
                vod.setStream_id(o.optString("stream_id"));
                vod.setName(o.optString("name"));
                vod.setCategory_id(o.optString("category_id"));
                vod.setStream_icon(o.optString("stream_icon"));
                vod.setAdded(o.optLong("added"));
                return vod;
            });
            List<SeriesCategory> seriesCategories = list(api + "&action=get_series_categories", o -> category(o, new SeriesCategory()));
            List<Series> series = list(api + "&action=get_series", o -> {
                Series serie = new Series();
                serie.setSeries_id(o.optString("series_id"));
                serie.setName(o.optString("name"));
                serie.setCategory_id(o.optString("category_id"));
                serie.setCover(o.optString("cover"));
                serie.setAdded(o.optLong("added"));
                return serie;
            });
            AppDatabase db = AppDatabase.getInstance(loginActivity);
            db.runInTransaction(() -> {
                db.liveCategoryDao().deleteAll();
                db.liveCategoryDao().insertAll(liveCategories);
                db.liveChannelDao().deleteAll();
                db.liveChannelDao().insertAll(channels);
                db.vodCategoryDao().deleteAll();
                db.vodCategoryDao().insertAll(vodCategories);
                db.vodDao().deleteAll();
                db.vodDao().insertAll(vods);
                db.seriesCategoryDao().deleteAll();
                db.seriesCategoryDao().insertAll(seriesCategories);
                db.seriesDao().deleteAll();
                db.seriesDao().insertAll(series);
            });
        } catch (IOException | JSONException e) {
            toast("Não foi possível conectar ao servidor");
            return;
        }
        loginActivity.runOnUiThread(() -> onLogged(new Playlist(username, password)));
    }

    private void onLogged(Playlist playlist) {
        List<Playlist> playlists = Utils.getPlaylists(loginActivity);
        if (playlists.stream().noneMatch(p -> sameAccount(p, playlist))) {
            playlists.add(playlist);
        }
        Utils.savePlaylists(loginActivity, playlists);
        SharedPreferences preferences = Utils.prefs(loginActivity);
        preferences.edit().putString("current_playlist", Utils.playlistJson(playlist).toString()).putBoolean("is_logged", true).apply();
        LoginActivity.setPlaylist(loginActivity, playlist);
        LocalBroadcastManager.getInstance(loginActivity).sendBroadcast(new Intent("LOGGED_CHANGED"));
        Class<?> home = preferences.getBoolean("is_tv", false) ? com.torvotra.netplay.activities.tv.HomeActivity.class
                : com.torvotra.netplay.activities.mobile.HomeActivity.class;
        loginActivity.startActivity(new Intent(loginActivity, home));
    }

    private static <T extends Category> T category(JSONObject o, T category) {
        category.setCategory_id(o.optString("category_id"));
        category.setCategory_name(o.optString("category_name"));
        return category;
    }

    private static <T> List<T> list(String url, Function<JSONObject, T> mapper) throws IOException, JSONException {
        return Utils.fromJson(get(url), mapper);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private void toast(String message) {
        loginActivity.runOnUiThread(() -> Toast.makeText(loginActivity, message, Toast.LENGTH_SHORT).show());
    }
}
