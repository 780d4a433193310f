/*
 * Extends SimpleExoPlayer so a peer-to-peer client runs beside playback. create builds an adaptive
 * track selector and a load control; the constructor starts a 500 ms connectivity poll and a
 * single-thread executor, and picks the data source factory by SourceType. initRoom(url,
 * streamAudio) records the room URL and builds the PeerClient on the caller's thread. Later
 * connectivity changes end the client, or queue a rebuild on the executor with that same URL.
 * release stops the poll, ends the client, clears Storage and shuts down the executor, after which
 * init returns at once.
 */
package com.beldevel.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.beldevel.peerclient.PeerClient;
import com.beldevel.peerclient.PeerClientConfig;
import com.beldevel.storage.Storage;
import com.beldevel.token.TokenManager;
import com.beldevel.tools.Metrics;
import com.beldevel.tools.NetworkType;
import com.beldevel.tools.Utils;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class EBPlayer extends SimpleExoPlayer {
    private static final String TAG = EBPlayer.class.getSimpleName();
    /**
     * Static, so every player shares one meter across its track selection, its base player and its
     * data source factories.
     */
    private static DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private final Context context;
    private DefaultTrackSelector trackSelector;
    private DataSource.Factory mediaDataSourceFactory;
    public static final String USER_AGENT = "BeldeVel Android SDK";
    private EventLogger eventLogger;
    private PeerClient peerClient;
    /**
     * The last network type seen; each poll compares against it to detect a change.
     */
    private NetworkType currentNetworkType;
    private Timer checkConnectivityStateTimer;
    private ScheduledExecutorService executor;

    /**
     * Passed back into PeerClientConfig.from on each init, so each config is built from the one
     * before; it stays null until the first init.
     */
    private PeerClientConfig config;
    /**
     * configUrl is the source URL given at creation and goes to PeerClient.from; url is the room
     * URL from the last public initRoom.
     */
    private String configUrl, url;

    private EBPlayer(Context context, TrackSelector trackSelector, LoadControl loadControl, String url, SourceType sourceType, final SimpleCache cache) {
        super(context, new DefaultRenderersFactory(context), trackSelector, loadControl, bandwidthMeter, null, Util.getLooper());
        this.context = context;
        this.trackSelector = (DefaultTrackSelector) trackSelector;
        this.configUrl = url;
        this.currentNetworkType = Utils.getCurrentNetworkType(context);
        checkConnectivityStateTimer = new Timer("connectivityState");
        // The first check runs immediately, then every 500 ms on the Timer's own thread rather
        // than the player's.
        checkConnectivityStateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkConnectivityChange();
            }
        }, 0, 500);
        // One thread, so queued rebuilds run one at a time in the order they were queued.
        executor = Executors.newSingleThreadScheduledExecutor();

        mediaDataSourceFactory = createDataSourceFactory(sourceType, cache);
        eventLogger = new EventLogger(this.trackSelector);
        addListener(eventLogger);
        addMetadataOutput(eventLogger);
        setAudioDebugListener(eventLogger);
        setVideoDebugListener(eventLogger);
    }

    private void checkConnectivityChange() {
        NetworkType nt = Utils.getCurrentNetworkType(context);
        if (nt == currentNetworkType) {
            return;
        }

        if (currentNetworkType == null) {
            currentNetworkType = nt;
            Log.d(TAG, "------ init currentNetworkType " + nt.name() + " ------");
            return;
        }

        // Only ends the client; a new one is built once a connection returns.
        if (nt == NetworkType.NOT_CONNECTED) {
            Log.d(TAG, "------ lost connection to " + currentNetworkType.name() + " ------");
            currentNetworkType = nt;
            if(peerClient != null) peerClient.end();
            Metrics.getInstance().incrementNF();
            return;
        }

        if (currentNetworkType == NetworkType.NOT_CONNECTED) {
            Log.d(TAG, "------ reconnect to " + nt.getType() + " after lost internet connection ------");
            currentNetworkType = nt;
            Metrics.getInstance().incrementNF();
            initRoom();
            return;
        }

        // Only a change between Wi-Fi and mobile rebuilds the client; any other change just
        // records the new type.
        if ((currentNetworkType.isWifi() && nt.isMobile()) || (currentNetworkType.isMobile() && nt.isWifi())) {
            Log.d(TAG, "------ switch from " + currentNetworkType.name() + " to " + nt.name() + " ------");
            currentNetworkType = nt;
            Metrics.getInstance().incrementNF();
            initRoom();
            return;
        }
        Log.d(TAG, "------ switch between mobile network case " + nt.name() + " ------");

        currentNetworkType = nt;
    }

    public static EBPlayer create(Context context, String sourceUrl, SourceType sourceType, final SimpleCache cache) {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
        LoadControl loadControl = createLoadControl(sourceType);
        return new EBPlayer(context, trackSelector, loadControl, sourceUrl, sourceType, cache);
    }

    private DataSource.Factory createDataSourceFactory(SourceType sourceType, final SimpleCache cache) {
        String userAgent = Util.getUserAgent(context, USER_AGENT);
        // The three named streaming types get a plain DefaultDataSourceFactory and ignore the
        // cache; every other type reads through EBDataSourceFactory, with the cache if one is
        // given.
        switch (sourceType) {
            case HLS:
            case DASH:
            case DASH_LOW_LATENCY:
                return new DefaultDataSourceFactory(context, userAgent, bandwidthMeter);
            default:
                return new EBDataSourceFactory(context, userAgent, bandwidthMeter, cache);
        }

    }

    private static LoadControl createLoadControl(SourceType sourceType) {
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // In order, the four values are the minimum buffer, the maximum buffer, the buffer needed
        // before playback starts and the buffer needed after a rebuffer. Ten seconds for the first
        // two and zero for the others, so playback begins as soon as any media is loaded.
        if (sourceType.isLowLatency()) {
            // shorter buffers for low latency configurations
            builder.setBufferDurationsMs(10000, 10000, 0, 0);
        }

        builder = builder
                .setAllocator(new DefaultAllocator(true, 65536));
        return builder.createDefaultLoadControl();
    }

    private MediaSource createMediaSource(SourceType sourceType, Uri uri) {
        switch (sourceType) {
            case DASH:
                return new DashMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
            case DASH_LOW_LATENCY:
                // Zero delay from the live edge, with true making this value replace any delay the
                // manifest suggests.
                return new DashMediaSource.Factory(mediaDataSourceFactory)
                        .setLivePresentationDelayMs(0, true)
                        .createMediaSource(uri);
            // Any type not listed, including those that read through EBDataSource, is played as
            // HLS.
            case HLS:
            default:
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
        }
    }

    /**
     * Ends any earlier PeerClient before replacing it. The new config is built from the previous
     * one plus the url last given to initRoom, which the reconnect path reuses. Synchronized, as
     * the caller's initRoom and the executor's may run at once; after release it does nothing.
     */
    private synchronized void init() {
        //in case of re-init the peer-to-peer connection
        Log.d(TAG, "------ Init player ------");
        // The timer is null only after release, so a rebuild queued before release builds no
        // client.
        if (checkConnectivityStateTimer == null) {
            return;
        }
        if (peerClient != null) {
            peerClient.end();
            peerClient = null;
        }
        config = PeerClientConfig.from(context, config);
        config.setUrl(url);
        peerClient = PeerClient.from(config, configUrl);
    }

    public MediaSource buildMediaSource(Uri uri, Handler handler, SourceType sourceType) {
        MediaSource mediaSource = createMediaSource(sourceType, uri);
        // Captures config as it is at this moment, which is null if initRoom has not yet run.
        mediaSource.addEventListener(handler, new EBMediaSourceEventListener(this, config));
        return mediaSource;
    }

    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    /**
     * Public entry point; init runs on the caller's thread, while the private initRoom below
     * queues it on the executor.
     */
    public void initRoom(String url, boolean streamAudio) {
        this.url = url;
        Metrics.getInstance().setStreamAudio(streamAudio);
        init();
    }

    @Override
    public void release() {
        super.release();
        if (checkConnectivityStateTimer != null) {
            checkConnectivityStateTimer.cancel();
            checkConnectivityStateTimer = null;
        }

        // Waits for an init that is running, so the client that it makes is ended too.
        synchronized (this) {
            if (peerClient != null) peerClient.end();
        }
        eventLogger = null;

        // Storage.store is reached through the class, so clearing it drops every stored chunk, not
        // only this player's.
        Storage.store.clear();

        if (executor != null && !executor.isShutdown()) {
            // shutdown still lets an already queued init run; it finds the timer gone and returns.
            executor.shutdown();
        } else {
            Log.d(TAG, "EBPlayer executor is already shutdown");
        }

        TokenManager manager = TokenManager.instance();
        if(manager != null) manager.cancelScheduling();
    }


    /**
     * Called from the connectivity timer; it reuses the url stored by the last public initRoom,
     * and does nothing once release has shut down the executor.
     */
    private void initRoom(){
        if (executor != null && !executor.isShutdown()) {
            executor.execute(() -> init());
        } else {
            Log.d(TAG, "initRoom : executor is shutdown ");
        }
    }
}
