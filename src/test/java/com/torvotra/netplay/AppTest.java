/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test it closes and clears
 * the cached Room database singleton. It then starts the local provider HTTP server from an
 * accounts file and points the "server_url" preference at it; after each test it stops that
 * server. Subclasses log in through the real login screen, read and lock database rows off the
 * main thread, and drive lists and dialogs with these helpers. Every helper that waits goes
 * through waitFor, so idle, row, login and start all share its 15-second wall-clock limit.
 */
package com.torvotra.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import provider.ProviderServer;

/** Runs each test against the provider stand-in on this machine, with a fresh database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Application context, reset in every startProvider run.
     */
    protected Context ctx;
    /**
     * Provider server of the current test, started in startProvider and stopped in stopProvider.
     */
    protected HttpServer server;

    @Before
    public void startProvider() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // INSTANCE is read by reflection because it is private. Closing it and setting it to null
        // makes the next AppDatabase.getInstance build a new instance, instead of reusing one an
        // earlier test left open in the same JVM.
        Field instance = AppDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((AppDatabase) instance.get(null)).close();
            instance.set(null, null);
        }
        // Port 0 lets the system pick a free port. The real port is read back from the server
        // address on the next line.
        server = ProviderServer.start(0, Paths.get("stubs/server/provider/accounts.properties"));
        // commit writes synchronously, so the URL is stored before any screen built later in the
        // test reads it.
        Utils.prefs(ctx).edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void stopProvider() {
        // A delay of 0 closes the server at once, so the next test can start its own.
        server.stop(0);
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time. Each pass advances the looper's clock by 100 ms and sleeps
        // 10 ms of real time so background threads (network, Room) can progress. For example, a
        // condition that turns true after three passes costs about 30 ms of real time and 300 ms
        // of looper time.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" instead of looping forever once the deadline passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns interruption into an assertion failure, so the helpers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        // The condition holds at once, so this call returns immediately. The work is done by the
        // 500 ms of looper time on the next line, which runs posted and briefly delayed tasks.
        waitFor(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Types the account into the login screen and presses the login button. */
    protected LoginActivity typeLogin(String username, String password) {
        // setup() runs create through resume and makes the activity visible, so the fields exist
        // before text is typed into them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputEditText) login.findViewById(R.id.et_username)).setText(username);
        ((TextInputEditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** A real login of the demo account; returns the screen it opened. */
    protected Intent login() {
        // These credentials must exist in the accounts file loaded by startProvider.
        LoginActivity login = typeLogin("demo", "demo123");
        // The login screen finishes itself after a successful answer, so waiting for that also
        // covers the network round trip.
        waitFor(login::isFinishing);
        // getNextStartedActivity removes the recorded intent, so it can be taken only once.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Runs a database call off the main thread, as Room asks. */
    protected <T> T query(Function<AppDatabase, T> call) {
        try {
            // Uses a new single-thread executor per call. get() blocks the test thread until the
            // database work ends and rethrows any failure wrapped in an ExecutionException.
            return Executors.newSingleThreadExecutor().submit(() -> call.apply(AppDatabase.getInstance(ctx))).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Locks a category id in a parental table (parental_lives, parental_movies or parental_series). */
    protected void lock(String table, String categoryId) {
        query(db -> {
            // The table name is spliced into the SQL text while the category id is bound as a
            // parameter. The single value means each lock row holds just the category id.
            db.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO " + table + " VALUES (?)", new Object[] {categoryId});
            return null;
        });
    }

    /** The laid-out row of a list, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        // Scrolling and then idling lets the RecyclerView lay out the row. Without that,
        // findViewHolderForAdapterPosition returns null and .itemView throws.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Answers the recovery dialog empty, wrong, then right; returns the PIN digits it then shows. */
    public static String recover(Dialog recovery, String answerText) {
        // Kept because text() looks views up from a View, not from a Dialog.
        View view = recovery.getWindow().getDecorView();
        TextInputEditText answer = recovery.findViewById(R.id.et_response);
        // The first press is made with the field empty and must set the required-field error.
        recovery.findViewById(R.id.btn_showpass).performClick();
        assertEquals("Campo obrigatório", answer.getError());
        // Appending "?" makes the answer wrong while keeping the rest of it.
        answer.setText(answerText + "?");
        recovery.findViewById(R.id.btn_showpass).performClick();
        assertEquals("Resposta incorreta", answer.getError());
        answer.setText(answerText);
        recovery.findViewById(R.id.btn_showpass).performClick();
        // The four code views are concatenated in order: a PIN of 1234 is read as "1"+"2"+"3"+"4".
        return text(view, R.id.tv_code_1) + text(view, R.id.tv_code_2) + text(view, R.id.tv_code_3) + text(view, R.id.tv_code_4);
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        // Idling after setup lets loads posted during creation run before the caller inspects the
        // screen.
        T activity = Robolectric.buildActivity(cls).setup().get();
        idle();
        return activity;
    }
}
