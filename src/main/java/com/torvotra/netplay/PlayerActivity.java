/*
 * Plays the live channel that Utils.initializePlayer hands over ("canal", "category_id") with
 * media3 ExoPlayer in a PlayerView, under a loading view. PlayerErrorListener drives the retries
 * through the static accessors; after them the next variant of the channel's group is tried. The
 * channels of the category are grouped by AdaptiveChannelGrouper when the screen opens, so that
 * next() knows the variants. Picture-in-picture carries one play or pause action.
 */
package com.torvotra.netplay;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.features.AdaptiveChannelGrouper;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.utils.Utils;

import java.util.Collections;
import java.util.concurrent.Executors;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate, and left unset before that.
     */
    public Context context;
    private ExoPlayer player;
    private LiveChannel channel;
    private ProgressBar loadingView;
    /**
     * Starts at 0 and is read and written only through the static accessors below, so the retry
     * policy lives in PlayerErrorListener; this class never changes it itself.
     */
    private int retryCount = 0;
    /**
     * Bound to the main looper, so a delayed retry runs on the thread that built the player in
     * onCreate, which is the thread ExoPlayer must be used from.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * prepare() retries the media item already set, without switching channel; onDestroy removes
     * this runnable before releasing the player.
     */
    private final Runnable retryRunnable = () -> {
        if (player != null) {
            player.prepare();
        }
    };
    /** The picture-in-picture action: control_type 1 plays, 2 pauses. */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Anything but 1 pauses: control_type 2 sets playWhenReady to false, and so does a
            // missing extra, which reads as the default 0.
            player.setPlayWhenReady(intent.getIntExtra("control_type", 0) == 1);
        }
    };

    /**
     * These static getters and setters are how PlayerErrorListener reads and changes the retry
     * state, the retry handler and the loading view.
     */
    public static int getRetryCount(PlayerActivity activity) {
        return activity.retryCount;
    }

    public static void setRetryCount(PlayerActivity activity, int retryCount) {
        activity.retryCount = retryCount;
    }

    public static Handler getRetryHandler(PlayerActivity activity) {
        return activity.retryHandler;
    }

    public static Runnable getRetryRunnable(PlayerActivity activity) {
        return activity.retryRunnable;
    }

    public static View getLoadingView(PlayerActivity activity) {
        return activity.loadingView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // May be null when the extra is absent; then nothing is played and no grouping is started.
        channel = (LiveChannel) getIntent().getSerializableExtra("canal");
        String categoryId = getIntent().getStringExtra("category_id");

        FrameLayout root = new FrameLayout(this);
        PlayerView playerView = new PlayerView(this);
        root.addView(playerView);
        loadingView = new ProgressBar(this);
        // Added after the PlayerView, so the FrameLayout draws the centred spinner on top of the
        // video.
        root.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        player = new ExoPlayer.Builder(this).build();
        player.addListener(new PlayerErrorListener(this));
        playerView.setPlayer(player);
        // The receiver is registered unexported, and the PiP intents set this package explicitly,
        // so the media_control broadcasts still reach it; onDestroy unregisters it.
        registerReceiver(controlReceiver, new IntentFilter("media_control"), RECEIVER_NOT_EXPORTED);
        if (channel != null) {
            // Room refuses queries on the main thread, so the grouping runs on its own executor; a
            // null or "all" category groups every stored channel. play() below starts at once and
            // does not wait for it.
            Executors.newSingleThreadExecutor().execute(() -> AdaptiveChannelGrouper.group(categoryId == null || categoryId.equals("all")
                    ? AppDatabase.getInstance(this).liveChannelDao().getAll()
                    : AppDatabase.getInstance(this).liveChannelDao().getChannelsByCategoryId(categoryId)));
            play(channel);
        }
    }

    private void play(LiveChannel liveChannel) {
        // setMediaItem replaces whatever was loaded, and playWhenReady makes playback start as
        // soon as prepare() has buffered enough.
        player.setMediaItem(MediaItem.fromUri(liveChannel.getStream_url()));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /** Plays the next variant of the current channel; false when it has none. */
    public boolean tryNextAdaptiveChannel() {
        // A null result means the group has no further variant. Otherwise channel is replaced, so
        // the next call moves on from the new variant rather than the first one.
        LiveChannel next = AdaptiveChannelGrouper.next(channel);
        if (next == null) {
            return false;
        }
        channel = next;
        play(next);
        return true;
    }

    /** Sets the picture-in-picture params with one play or pause action. */
    public void updatePictureInPictureActions(int iconId, int titleResId, int controlType, int requestCode) {
        // setPackage makes the broadcast explicit to this app, which the unexported receiver
        // needs. FLAG_IMMUTABLE keeps the extras fixed.
        Intent intent = new Intent("media_control").setPackage(getPackageName()).putExtra("control_type", controlType);
        // PendingIntents that differ only in extras are treated as the same one. Passing a
        // different requestCode for play and for pause keeps each with its own control_type
        // instead of reusing the first one created.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        String title = getString(titleResId);
        RemoteAction action = new RemoteAction(Icon.createWithResource(this, iconId), title, title, pendingIntent);
        // setActions replaces any earlier list, so only the latest single action is shown.
        setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(Collections.singletonList(action)).build());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Entered only on devices that Utils.isPiPSupported accepts. The params passed here carry
        // no actions of their own.
        if (Utils.isPiPSupported(this)) {
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }

    @Override
    protected void onDestroy() {
        // The pending retry is removed before release(), because the runnable's null check cannot
        // tell a released player from a live one.
        retryHandler.removeCallbacks(retryRunnable);
        unregisterReceiver(controlReceiver);
        player.release();
        super.onDestroy();
    }
}
