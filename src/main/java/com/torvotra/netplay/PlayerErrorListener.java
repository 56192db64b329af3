/*
 * Listens to a PlayerActivity's player and turns its events into UI work. Buffering and ready
 * states toggle the loading view, play and pause changes refresh picture-in-picture actions, and
 * errors start a retry sequence. An error is retried up to twice, each attempt 2.5 seconds later
 * through the activity's handler; after that the activity is asked for another adaptive channel,
 * and failing that the loading view is hidden and the count reset. The retry count lives in the
 * activity and resets when playback becomes ready, so a recovered stream gets two fresh attempts.
 */
package com.torvotra.netplay;

import android.view.View;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import com.torvotra.netplay.utils.Utils;

import java.util.List;

class PlayerErrorListener implements Player.Listener {
    /**
     * Owning activity; the retry count, handler, runnable and loading view are all read and
     * written through its static accessors.
     */
    final PlayerActivity playerActivity;

    public PlayerErrorListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    /**
     * Static entry point to the private error handler.
     */
    public static void invokePlayerError(PlayerErrorListener playerErrorListener) {
        playerErrorListener.handlePlayerError();
    }

    // Retries twice, then falls back to the next adaptive channel
    private void handlePlayerError() {
        // An error that arrives while the activity is closing is dropped, so no toast or retry is
        // posted to a dying screen.
        if (this.playerActivity.isFinishing() || this.playerActivity.isDestroyed()) {
            return;
        }
        // Worked sequence: count 0 becomes 1 and shows "(1/2)", count 1 becomes 2 and shows
        // "(2/2)", and a third error sees 2 and moves on to the fallback.
        if (PlayerActivity.getRetryCount(this.playerActivity) < 2) {
            PlayerActivity.setRetryCount(this.playerActivity, PlayerActivity.getRetryCount(this.playerActivity) + 1);
            Toast.makeText(this.playerActivity.context, "Erro na reprodução. Tentando novamente (" + PlayerActivity.getRetryCount(this.playerActivity) + "/2)", Toast.LENGTH_SHORT).show();
            // The retry runs 2500 ms later; onPlaybackStateChanged cancels it if playback reaches
            // the ready state first.
            PlayerActivity.getRetryHandler(this.playerActivity).postDelayed(PlayerActivity.getRetryRunnable(this.playerActivity), 2500L);
            return;
        }
        // When the activity switches channel, it takes over and the count stays at 2, so another
        // error before the ready state goes straight back to this fallback.
        if (this.playerActivity.tryNextAdaptiveChannel()) {
            return;
        }
        // Resetting the count afterwards gives a later replay two retries again.
        PlayerActivity.getLoadingView(this.playerActivity).setVisibility(View.GONE);
        Toast.makeText(this.playerActivity.context, "Falha na reprodução após 2 tentativas", Toast.LENGTH_SHORT).show();
        PlayerActivity.setRetryCount(this.playerActivity, 0);
    }

    @Override
    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override
    public final void onAudioSessionIdChanged(int i) {
        Player.Listener.super.onAudioSessionIdChanged(i);
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override
    public final void onCues(List list) {
        Player.Listener.super.onCues(list);
    }

    @Override
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public final void onDeviceVolumeChanged(int i, boolean z) {
        Player.Listener.super.onDeviceVolumeChanged(i, z);
    }

    @Override
    public final void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public final void onIsLoadingChanged(boolean z) {
        Player.Listener.super.onIsLoadingChanged(z);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // PiP actions are rebuilt only on devices that support PiP: playing shows a pause action,
        // and paused shows a play action.
        if (Utils.isPiPSupported(this.playerActivity)) {
            if (isPlaying) {
                this.playerActivity.updatePictureInPictureActions(R.drawable.ic_pause_black_24dp, R.string.exo_controls_pause_description, 2, 2);
            } else {
                this.playerActivity.updatePictureInPictureActions(R.drawable.ic_play_arrow_black_24dp, R.string.exo_controls_play_description, 1, 1);
            }
        }
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public final void onLoadingChanged(boolean z) {
        Player.Listener.super.onLoadingChanged(z);
    }

    @Override
    public final void onMaxSeekToPreviousPositionChanged(long j) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(j);
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int i) {
        Player.Listener.super.onMediaItemTransition(mediaItem, i);
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean z, int i) {
        Player.Listener.super.onPlayWhenReadyChanged(z, i);
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The idle and ended states leave the loading view as it is.
        if (playbackState == Player.STATE_BUFFERING) {
            PlayerActivity.getLoadingView(this.playerActivity).setVisibility(View.VISIBLE);
        }
        if (playbackState == Player.STATE_READY) {
            PlayerActivity.getLoadingView(this.playerActivity).setVisibility(View.GONE);
            // Reaching the ready state counts as recovery: the counter is zeroed and any pending
            // retry is cancelled.
            PlayerActivity.setRetryCount(this.playerActivity, 0);
            PlayerActivity.getRetryHandler(this.playerActivity).removeCallbacks(PlayerActivity.getRetryRunnable(this.playerActivity));
        }
        Player.Listener.super.onPlaybackStateChanged(playbackState);
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int i) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(i);
    }

    @Override
    public void onPlayerError(PlaybackException playbackException) {
        // Work is posted to the UI thread because it touches views and toasts. The exception is
        // not passed on, so every error kind takes the same path.
        this.playerActivity.runOnUiThread(new ListenerTask(this, 0));
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException playbackException) {
        Player.Listener.super.onPlayerErrorChanged(playbackException);
    }

    @Override
    public final void onPlayerStateChanged(boolean z, int i) {
        Player.Listener.super.onPlayerStateChanged(z, i);
    }

    @Override
    public final void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public final void onPositionDiscontinuity(int i) {
        Player.Listener.super.onPositionDiscontinuity(i);
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int i) {
        Player.Listener.super.onPositionDiscontinuity(positionInfo, positionInfo2, i);
    }

    @Override
    public final void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public final void onRepeatModeChanged(int i) {
        Player.Listener.super.onRepeatModeChanged(i);
    }

    @Override
    public final void onSeekBackIncrementChanged(long j) {
        Player.Listener.super.onSeekBackIncrementChanged(j);
    }

    @Override
    public final void onSeekForwardIncrementChanged(long j) {
        Player.Listener.super.onSeekForwardIncrementChanged(j);
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean z) {
        Player.Listener.super.onShuffleModeEnabledChanged(z);
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean z) {
        Player.Listener.super.onSkipSilenceEnabledChanged(z);
    }

    @Override
    public final void onSurfaceSizeChanged(int i, int i2) {
        Player.Listener.super.onSurfaceSizeChanged(i, i2);
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int i) {
        Player.Listener.super.onTimelineChanged(timeline, i);
    }

    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(trackSelectionParameters);
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public final void onVolumeChanged(float f) {
        Player.Listener.super.onVolumeChanged(f);
    }
}
