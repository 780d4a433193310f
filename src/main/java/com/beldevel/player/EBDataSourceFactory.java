/*
 * Builds one EBDataSource per request and, when a cache is supplied, wraps it in an ExoPlayer
 * CacheDataSource so reads go through the SimpleCache first.
 */
package com.beldevel.player;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

public final class EBDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final String userAgent;
    private final SimpleCache cache;
    private final TransferListener listener;

    EBDataSourceFactory(Context context, String userAgent, @Nullable TransferListener listener, SimpleCache cache) {
        this.userAgent = userAgent;
        this.context = context;
        this.cache = cache;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        DataSource dataSource = new EBDataSource(context, userAgent, listener);
        // Without a cache every read goes straight to the EBDataSource.
        if(cache == null)
            return  dataSource;
        // No cache flags are set, and each cache file holds at most 200 * 1024 * 1024 =
        // 209,715,200 bytes.
        return new CacheDataSource(cache, dataSource, 0, 200 * 1024L * 1024L);
    }
}
