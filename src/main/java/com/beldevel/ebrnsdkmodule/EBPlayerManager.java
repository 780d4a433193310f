/*
 * Wraps one ExoPlayer that plays a single stream URL, with its title as media metadata, into an
 * optional PlayerView. Instances come only from Builder. attachTo should run before start so that
 * start can hand the view the new player, and release detaches the view and frees the player. The
 * static bandwidth meter is built lazily under the class lock, so initInBackground can create it
 * on a worker thread and every later start reuses that same meter.
 */
package com.beldevel.ebrnsdkmodule;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Plays one live stream with ExoPlayer into the PlayerView it is attached to. All players share
 * one bandwidth meter, which initInBackground may prepare off the main thread.
 */
public class EBPlayerManager {

    /**
     * Written only inside the synchronized bandwidthMeter, so it is built at most once per process
     * and is shared by every player.
     */
    private static DefaultBandwidthMeter bandwidthMeter;

    private final String streamTitle;
    private final String streamUrl;
    private PlayerView playerView;
    private SimpleExoPlayer player;

    private EBPlayerManager(Builder builder) {
        streamTitle = builder.streamTitle;
        streamUrl = builder.streamUrl;
    }

    /**
     * Only the application context is captured by the thread. The call returns at once; a start
     * that runs before the thread finishes waits on the same class lock and then reuses the meter,
     * or builds it itself if it runs first.
     */
    public static void initInBackground(Context context) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> bandwidthMeter(appContext), "EBPlayerManager.init").start();
    }

    /**
     * Static synchronized, so it locks on the class: the first caller builds the meter and every
     * later caller gets the same instance.
     */
    private static synchronized DefaultBandwidthMeter bandwidthMeter(Context context) {
        if (bandwidthMeter == null) {
            bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        }
        return bandwidthMeter;
    }

    /**
     * Only stores the view; it takes effect at the next start. A null view is allowed, because
     * start and release both skip it.
     */
    public void attachTo(PlayerView playerView) {
        this.playerView = playerView;
    }

    /**
     * Builds the player, hands it to the attached view and starts the stream as soon as it is ready.
     */
    public void start(Context context) {
        // Each call builds a new player.
        player = new SimpleExoPlayer.Builder(context)
                .setBandwidthMeter(bandwidthMeter(context.getApplicationContext()))
                .build();
        if (playerView != null) {
            playerView.setPlayer(player);
        }
        player.setMediaItem(new MediaItem.Builder()
                .setUri(streamUrl)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(streamTitle).build())
                .build());
        // Set before prepare, so playback begins as soon as the player reaches the ready state,
        // with no further call.
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /**
     * The view is detached first so it stops rendering this player, and player is set to null so a
     * second release does nothing.
     */
    public void release() {
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public static class Builder {
        private String streamTitle;
        private String streamUrl;
        private String configUrl;

        /**
         * Static entry point, equivalent to new Builder().
         */
        public static Builder ebPlayerManager() {
            return new Builder();
        }

        public Builder setStreamTitle(String streamTitle) {
            this.streamTitle = streamTitle;
            return this;
        }

        public Builder setStreamUrl(String streamUrl) {
            this.streamUrl = streamUrl;
            return this;
        }

        /**
         * Kept for the peer-to-peer delivery, which this build leaves out.
         */
        public Builder setConfigUrl(String configUrl) {
            this.configUrl = configUrl;
            return this;
        }

        public EBPlayerManager build() {
            return new EBPlayerManager(this);
        }
    }
}
