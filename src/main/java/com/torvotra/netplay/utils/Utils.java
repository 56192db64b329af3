/*
 * Static helpers shared across screens, all keyed on one private preferences file. To open an
 * item, openItem checks the matching parental table off the main thread. An unlocked item goes
 * straight to loadAction, and a locked one goes to authenticateParental, whose biometric prompt or
 * PIN dialog runs loadAction on success. loadAction then starts the player or a details screen.
 * The play history and the saved playlists are JSON arrays held as preference strings through
 * readList and saveList, and favourites are a string set of stream ids.
 */
package com.torvotra.netplay.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.chaos.view.PinView;
import com.torvotra.netplay.PlayerActivity;
import com.torvotra.netplay.R;
import com.torvotra.netplay.activities.mobile.DetailsMovieActivity;
import com.torvotra.netplay.activities.mobile.DetailsSerieActivity;
import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.CategoryListener;
import com.torvotra.netplay.models.LiveCategory;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.models.Playlist;
import com.torvotra.netplay.models.Series;
import com.torvotra.netplay.models.SeriesCategory;
import com.torvotra.netplay.models.Vod;
import com.torvotra.netplay.models.VodCategory;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import helpers.ViewHelpers;

/**
 * App-wide helpers: login state, the play history, saved playlists, favourites, opening an item
 * and the parental PIN flow, also for the TV category lists. Everything is kept in the "netplay"
 * preferences.
 */
public class Utils {

    /**
     * Every preference in this class goes through this one private file, so all keys share one
     * namespace.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("netplay", Context.MODE_PRIVATE);
    }

    /** Set by a successful login. */
    public static boolean isLogged(Context context) {
        return prefs(context).getBoolean("is_logged", false);
    }

    public static boolean isPiPSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /** Records a live channel at the top of the history, then opens the player on it. */
    public static void initializePlayer(Context context, String type, LiveChannel canal, Vod vod, Series serie, String streamId, String extension, long position, String categoryId) {
        // Only live channels enter the history; a call for a movie or series still opens the
        // player but leaves the history untouched.
        if (canal != null) {
            List<LiveChannel> history = getHistoryPlays(context);
            // Removing the same stream_id first keeps each channel at most once, so replaying a
            // channel that sits third moves it to the top instead of adding a copy.
            history.removeIf(c -> c.getStream_id().equals(canal.getStream_id()));
            history.add(0, canal);
            saveHistoryPlays(context, history);
        }
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("canal", canal);
        intent.putExtra("stream_id", streamId);
        intent.putExtra("position", position);
        intent.putExtra("category_id", categoryId);
        context.startActivity(intent);
    }

    /** Plays a live channel, or opens the details of a movie or a series. */
    public static void loadAction(Context context, LiveChannel canal, Vod vod, Series serie, String categoryId) {
        // Exactly one of the three items must be non-null: a call with none of them, or with two,
        // matches no branch and does nothing.
        if (canal != null && vod == null && serie == null) {
            // Live channels play straight away as type live from position 0, and initializePlayer
            // also puts them in the history.
            initializePlayer(context, "live", canal, null, null, canal.getStream_id(), null, 0L, categoryId);
        } else if (canal == null && vod != null && serie == null) {
            // Movies and series are not played here; their details screens get the id and the
            // whole object as extras.
            context.startActivity(new Intent(context, DetailsMovieActivity.class).putExtra("movie_id", vod.getStream_id()).putExtra("vod", vod));
        } else if (canal == null && vod == null && serie != null) {
            context.startActivity(new Intent(context, DetailsSerieActivity.class).putExtra("serie_id", serie.getSeries_id()).putExtra("serie", serie));
        }
    }

    /** Opens an item at once, or after the parental check when its category is locked. */
    public static void openItem(Context context, LiveChannel canal, Vod vod, Series serie, String categoryId) {
        // Room queries are kept off the main thread, so the lookup runs on a one-off worker and
        // its result is posted back to the main looper before any dialog or activity starts.
        AppDatabase db = AppDatabase.getInstance(context);
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The first non-null item picks the table: a channel checks parental_lives, otherwise
            // a movie checks parental_movies, otherwise the series checks parental_series.
            boolean locked = canal != null ? db.parentalLivesDao().categoryExists(canal.getCategory_id())
                    : vod != null ? db.parentalMoviesDao().categoryExists(vod.getCategory_id())
                    : db.parentalSeriesDao().categoryExists(serie.getCategory_id());
            handler.post(() -> {
                if (locked) {
                    authenticateParental(context, canal, vod, serie, categoryId);
                } else {
                    loadAction(context, canal, vod, serie, categoryId);
                }
            });
        });
        // shutdown lets the already queued lookup finish and then ends the thread.
        executor.shutdown();
    }

    /**
     * Opens a locked item after a strong biometric (when use_fingerprint is on and one is
     * available) or the parental PIN; a biometric error falls back to the PIN.
     */
    public static void authenticateParental(Context context, LiveChannel canal, Vod vod, Series serie, String categoryId) {
        // One runnable is shared by the biometric path and the PIN path, so a locked item opens
        // the same way an unlocked one does.
        Runnable open = () -> loadAction(context, canal, vod, serie, categoryId);
        // Biometrics are tried only when use_fingerprint is on and the device can do strong
        // biometric authentication right now; otherwise the PIN dialog shows at once.
        if (prefs(context).getBoolean("use_fingerprint", false)
                && BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            // The cast means the context passed in must be a FragmentActivity, or this throws
            // ClassCastException.
            new BiometricPrompt((FragmentActivity) context, ContextCompat.getMainExecutor(context), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    // Every error, including a cancel or the Digitar PIN negative button, falls
                    // back to the PIN dialog; a single failed scan is not an error, so the prompt
                    // stays up.
                    showPinDialog(context, open);
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    open.run();
                }
            }).authenticate(new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Autenticação Biométrica")
                    .setSubtitle("Toque no sensor de biometria")
                    .setNegativeButtonText("Digitar PIN")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build());
        } else {
            showPinDialog(context, open);
        }
    }

    /** The parental PIN dialog for a locked category; the right PIN reports the movie category. */
    public static void authenticateCategoryParental(Context context, int position, LiveCategory liveCategory, VodCategory vodCategory, SeriesCategory seriesCategory, CategoryListener listener) {
        // Only the PIN is offered here, with no biometric path; a correct PIN calls the
        // VodCategory overload with isFromGroup set to false.
        showPinDialog(context, () -> listener.CategoryClickListener(vodCategory, position, false));
    }

    /**
     * The parental PIN dialog: the stored parental_password runs onPinOk and closes it, a wrong
     * 4-digit PIN shows an error, the background cancels and the forgot button opens the recovery.
     */
    public static void showPinDialog(Context context, Runnable onPinOk) {
        // Inflated without a parent because the dialog supplies its own window.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_parental_pin, null);
        PinView pinView = view.findViewById(R.id.pinview);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.DialogTransparent).setView(view).create();
        dialog.getWindow().setDimAmount(0.5f);
        dialog.show();
        // Tapping the outer background cancels without running onPinOk.
        view.findViewById(R.id.showpin_bg).setOnClickListener(v -> dialog.cancel());
        // This dialog closes before the recovery dialog opens, so once the PIN has been shown the
        // item has to be opened again.
        view.findViewById(R.id.btn_forgot_pass).setOnClickListener(v -> {
            dialog.cancel();
            showForgotPassDialog(context);
        });
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole entered text is compared on every change: with 1234 stored, typing 1,
                // 12 and 123 shows nothing, 1234 runs onPinOk, and 1235 shows Pin incorreto.
                String enteredPin = pinView.getText().toString();
                if (enteredPin.equals(prefs(context).getString("parental_password", ""))) {
                    // onPinOk runs before the dismiss, while this dialog is still showing.
                    onPinOk.run();
                    dialog.dismiss();
                } else if (enteredPin.length() == 4) {
                    pinView.setError("Pin incorreto");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** Shows the parental question; the right answer shows the four PIN digits. */
    public static void showForgotPassDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_recovery_parental, null);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.DialogTransparent).setView(view).create();
        dialog.getWindow().setDimAmount(0.5f);
        dialog.show();
        SharedPreferences sharedPreferences = prefs(context);
        ((TextView) view.findViewById(R.id.tv_question)).setText(sharedPreferences.getString("parental_question", ""));
        TextInputEditText et_response = view.findViewById(R.id.et_response);
        view.findViewById(R.id.btn_showpass).setOnClickListener(v -> {
            // An empty field and a wrong answer get separate errors; nothing is shown until the
            // text equals parental_answer exactly, letter case included.
            if (ViewHelpers.isEmpty(et_response)) {
                et_response.setError("Campo obrigatório");
            } else if (!ViewHelpers.textEquals(et_response, sharedPreferences.getString("parental_answer", ""))) {
                et_response.setError("Resposta incorreta");
            } else {
                // Each of the four code views gets one character of the stored PIN, in order, so
                // 1234 shows as 1, 2, 3 and 4.
                String pin = sharedPreferences.getString("parental_password", "");
                int[] codes = {R.id.tv_code_1, R.id.tv_code_2, R.id.tv_code_3, R.id.tv_code_4};
                for (int i = 0; i < codes.length; i++) {
                    ((TextView) view.findViewById(codes[i])).setText(pin.substring(i, i + 1));
                }
            }
        });
        view.findViewById(R.id.dialog_close).setOnClickListener(v -> dialog.dismiss());
    }

    /** The stored play history, newest first. */
    public static List<LiveChannel> getHistoryPlays(Context context) {
        // A missing value reads as "[]" and an unreadable one is caught by readList, so both give
        // an empty list.
        return readList(context, "history_plays", Utils::toChannel);
    }

    public static void saveHistoryPlays(Context context, List<LiveChannel> history) {
        // The whole list is written again on each save, replacing the previous string.
        saveList(context, "history_plays", history, Utils::toJson);
    }

    /** A channel from the provider's or the history's JSON form. */
    public static LiveChannel toChannel(JSONObject o) {
        // Each field is read with optString, so a missing key does not throw and the channel is
        // built from whatever keys are present.
        LiveChannel c = new LiveChannel();
        c.setStream_id(o.optString("stream_id"));
        c.setName(o.optString("name"));
        c.setStream_icon(o.optString("stream_icon"));
        c.setEpg_channel_id(o.optString("epg_channel_id"));
        c.setCategory_id(o.optString("category_id"));
        c.setStream_url(o.optString("stream_url"));
        return c;
    }

    private static JSONObject toJson(LiveChannel c) {
        try {
            // Android's JSONObject.put drops the key when the value is null, and toChannel then
            // reads that field back as an empty string; the checked JSONException is rethrown
            // unchecked so this method fits saveList's Function.
            return new JSONObject().put("stream_id", c.getStream_id()).put("name", c.getName())
                    .put("stream_icon", c.getStream_icon()).put("epg_channel_id", c.getEpg_channel_id())
                    .put("category_id", c.getCategory_id()).put("stream_url", c.getStream_url());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The saved playlists, in the order they were added. */
    public static List<Playlist> getPlaylists(Context context) {
        // Each entry is rebuilt from the username and password keys that playlistJson writes.
        return readList(context, "playlists", o -> new Playlist(o.optString("username"), o.optString("password")));
    }

    public static void savePlaylists(Context context, List<Playlist> playlists) {
        saveList(context, "playlists", playlists, Utils::playlistJson);
    }

    public static JSONObject playlistJson(Playlist playlist) {
        try {
            // The same unchecked rethrow as toJson, so this fits saveList's mapper.
            return new JSONObject().put("username", playlist.getUsername()).put("password", playlist.getPassword());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Maps each object of a JSON array. */
    public static <T> List<T> fromJson(String json, Function<JSONObject, T> mapper) throws JSONException {
        // Throws JSONException when the text is not an array or when an element is not an object;
        // readList turns either case into an empty list.
        JSONArray array = new JSONArray(json);
        List<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Items keep the array's order, which is how the history stays newest first and the
            // playlists stay in the order they were added.
            items.add(mapper.apply(array.getJSONObject(i)));
        }
        return items;
    }

    private static <T> List<T> readList(Context context, String key, Function<JSONObject, T> mapper) {
        try {
            // An absent key defaults to "[]", so a list that was never saved reads as empty
            // instead of failing.
            return fromJson(prefs(context).getString(key, "[]"), mapper);
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    private static <T> void saveList(Context context, String key, List<T> items, Function<T, JSONObject> mapper) {
        JSONArray array = new JSONArray();
        for (T item : items) {
            array.put(mapper.apply(item));
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a read
        // right after already sees the new string.
        prefs(context).edit().putString(key, array.toString()).apply();
    }

    /** Stream ids of the favourite live channels. */
    public static Set<String> getFavorites(Context context) {
        // Copied into a new HashSet so callers can change it without touching the instance the
        // preferences hold.
        return new HashSet<>(prefs(context).getStringSet("fav_lives", new HashSet<>()));
    }
}
