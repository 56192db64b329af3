/*
 * Shows the username and password login screen, with a TV or mobile layout chosen from the stored
 * is_tv preference. When the launching intent carries a playlist, the same screen acts as an
 * editor for that playlist. onCreate wires the views and the focus and click listeners, which
 * reach this activity's private fields and methods through the static bridge methods. After
 * onResume registers a receiver, a LOGGED_CHANGED local broadcast finishes the screen, until
 * onDestroy unregisters it.
 */
package com.torvotra.netplay;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvotra.netplay.activities.mobile.PlaylistsManagerMobile;
import com.torvotra.netplay.activities.tv.HomeActivity;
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
import com.google.android.material.button.MaterialButton;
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

public class LoginActivity extends ComponentActivity {
    private MaterialButton btnPlaylists;
    private MaterialButton loginButton;
    private String password;
    private TextInputEditText passwordEditText;
    private Playlist playlist;
    private SharedPreferences sPreferences;
    private TextView tv_info;
    private String username;
    private TextInputEditText usernameEditText;
    /**
     * True only when the launching intent has a playlist extra; it makes the back button finish
     * instead of navigating.
     */
    private boolean isEdit = false;
    /**
     * 0 for the mobile layout and 1 for the TV layout; focus recolouring happens only in mode 1.
     */
    private int mode = 0;
    private BroadcastReceiver loginStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if (intent.getAction().equals("LOGGED_CHANGED")) {
                LoginActivity.this.updateLogin();
            }
        }
    };

    // Pads the view by the window insets
    public static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(519);
        // The same insets object is returned, not a consumed copy.
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsets;
    }

    /**
     * These static bridges let listener classes outside this one reach private methods and fields.
     */
    public static void onBackButtonClick(LoginActivity loginActivity, View view) {
        loginActivity.onBackButtonClick(view);
    }

    public static void onLoginFocusChanged(LoginActivity loginActivity, View view, boolean hasFocus) {
        loginActivity.onLoginFocusChanged(view, hasFocus);
    }

    public static void onPlaylistsFocusChanged(LoginActivity loginActivity, View view, boolean hasFocus) {
        loginActivity.onPlaylistsFocusChanged(view, hasFocus);
    }

    public static boolean isEditMode(LoginActivity loginActivity) {
        return loginActivity.isEdit;
    }

    public static String getPassword(LoginActivity loginActivity) {
        return loginActivity.password;
    }

    /**
     * Reports a TV when the UI mode type is television, when the system declares the
     * television or leanback feature, or when the build strings match a known TV-box vendor or
     * chip. A null context returns false.
     */
    public static boolean isTV(Context context) {
        boolean isKnownTvBox;
        if (context == null) {
            return false;
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        // Lower-casing all four build strings makes the substring checks case-insensitive; for
        // example, a model of "H96 Max" becomes "h96 max" and matches h96.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        String hardware = Build.HARDWARE.toLowerCase();
        String board = Build.BOARD.toLowerCase();
        // TV boxes that may not report the television UI mode or features
        if (manufacturer.contains("rockchip") || manufacturer.contains("amlogic") || manufacturer.contains("tanix") || manufacturer.contains("x96") || manufacturer.contains("mxq") || model.contains("rk33") || model.contains("h96") || model.contains("tv box") || hardware.contains("rk33") || board.contains("rk33")) {
            isKnownTvBox = true;
        } else {
            isKnownTvBox = false;
        }
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || isKnownTvBox;
    }

    public static TextInputEditText getPasswordEditText(LoginActivity loginActivity) {
        return loginActivity.passwordEditText;
    }

    public static Playlist getPlaylist(LoginActivity loginActivity) {
        return loginActivity.playlist;
    }

    public static String getUsername(LoginActivity loginActivity) {
        return loginActivity.username;
    }

    private void onLoginFocusChanged(View view, boolean hasFocus) {
        // Only the TV layout recolours the login button's fill: accent while focused, darkest gray
        // otherwise.
        if (this.mode == 1) {
            if (hasFocus) {
                this.loginButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorAccent));
            } else {
                this.loginButton.setBackgroundTintList(getResources().getColorStateList(R.color.gray_darkest));
            }
        }
    }

    private void onPlaylistsFocusChanged(View view, boolean hasFocus) {
        // Same rule as the login button, but applied to the outline stroke of the playlists
        // button.
        if (this.mode == 1) {
            if (hasFocus) {
                this.btnPlaylists.setStrokeColor(getResources().getColorStateList(R.color.colorAccent));
            } else {
                this.btnPlaylists.setStrokeColor(getResources().getColorStateList(R.color.gray_darkest));
            }
        }
    }

    private void onBackButtonClick(View view) {
        // An editor just closes; otherwise PlaylistsManagerMobile is opened with isback set to
        // true.
        if (this.isEdit) {
            finish();
            return;
        }
        Intent intent = new Intent(this, PlaylistsManagerMobile.class);
        intent.putExtra("isback", true);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public static TextInputEditText getUsernameEditText(LoginActivity loginActivity) {
        return loginActivity.usernameEditText;
    }

    public static void setPlaylist(LoginActivity loginActivity, Playlist playlist) {
        loginActivity.playlist = playlist;
    }

    @Override
    @SuppressLint({"UseCompatLoadingForColorStateLists"})
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.sPreferences = getSharedPreferences("netplay", Context.MODE_PRIVATE);
        // On the very first launch is_tv is absent and reads as false, so the mobile layout is
        // used until the flag is saved a few steps below.
        if (this.sPreferences.getBoolean("is_tv", false)) {
            setContentView(R.layout.activity_login_tv);
            this.mode = 1;
        } else {
            setContentView(R.layout.activity_login_mobile);
            this.mode = 0;
        }
        this.tv_info = findViewById(R.id.tv_info);
        // Written unconditionally on every create.
        this.sPreferences.edit().putString("dnsServerDisabled", "x").apply();
        // Utils.isTV runs only when no value is stored; later launches reuse the saved answer.
        if (!this.sPreferences.contains("is_tv")) {
            this.sPreferences.edit().putBoolean("is_tv", isTV(this)).apply();
        }
        Intent intent = getIntent();
        // A logged-in user adding a new list goes to the TV or mobile home screen. finish() does
        // not return, so the rest of onCreate still runs.
        if (intent.getBooleanExtra("add_new_list", false) && intent.hasExtra("playlist") && Utils.isLogged(this)) {
            Intent homeIntent = this.sPreferences.getBoolean("is_tv", false) ? new Intent(this, HomeActivity.class) : new Intent(this, com.torvotra.netplay.activities.mobile.HomeActivity.class);
            startActivity(homeIntent);
            finish();
        }
        this.usernameEditText = findViewById(R.id.et_username);
        this.passwordEditText = findViewById(R.id.et_password);
        this.loginButton = findViewById(R.id.btn_login);
        this.btnPlaylists = findViewById(R.id.btn_playlists);
        this.usernameEditText.clearFocus();
        this.passwordEditText.clearFocus();
        // On TV, D-pad down from the username field moves to the password field, and the login
        // button gets an accent ripple.
        if (this.mode == 1) {
            this.loginButton.setRippleColor(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            this.usernameEditText.setNextFocusDownId(R.id.et_password);
        }
        this.loginButton.setOnFocusChangeListener(new ButtonFocusListener(this, 0));
        this.btnPlaylists.setOnFocusChangeListener(new ButtonFocusListener(this, 1));
        // A playlist extra turns the screen into an editor: both fields are prefilled from the
        // playlist, and the title and button text change to Portuguese edit labels.
        if (intent.hasExtra("playlist")) {
            this.isEdit = true;
            this.tv_info.setText("Editar Acesso");
            Playlist playlist = (Playlist) intent.getSerializableExtra("playlist");
            this.playlist = playlist;
            this.username = playlist.getUsername();
            this.password = this.playlist.getPassword();
            this.usernameEditText.setText(this.username);
            this.passwordEditText.setText(this.password);
            this.loginButton.setText("Salvar");
        }
        View rootView = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, LoginActivity::applyWindowInsets);
        // The login click handler receives the launching intent along with the activity.
        this.loginButton.setOnClickListener(new LoginButtonListener(this, intent));
        this.btnPlaylists.setOnClickListener(new ButtonClickListener(this, 2));
    }

    @Override
    public void onResume() {
        // The receiver is registered before the rest of resume work, so any later LOGGED_CHANGED
        // reaches updateLogin and finishes the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.loginStatusReceiver, new IntentFilter("LOGGED_CHANGED"));
        super.onResume();
        // Focus is cleared again on every resume, not only at creation.
        this.usernameEditText.clearFocus();
        this.passwordEditText.clearFocus();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.loginStatusReceiver);
        super.onDestroy();
    }

    public void updateLogin() {
        finish();
    }

    /**
     * The login button. Empty fields get "Campo obrigatório". In edit mode the new username and
     * password replace the edited playlist among the saved ones and the screen closes. Otherwise the
     * provider's server (the server_url preference, else R.string.server_url) is asked off the UI
     * thread whether the account is valid; a valid one has its live, movie and series categories and
     * items stored in AppDatabase, becomes the current saved playlist, sets is_logged, sends
     * LOGGED_CHANGED and opens the TV or mobile home.
     */
    static class LoginButtonListener implements View.OnClickListener {
        private final LoginActivity loginActivity;
        private final Intent intent;

        LoginButtonListener(LoginActivity loginActivity, Intent intent) {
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
}
