/*
 * Serves ExoPlayer reads either from whole media chunks held in Storage, which
 * PeerConnectionsManager is asked to fetch, or from a wrapped HTTP-capable data source. open sorts
 * each request by its URI: segment URLs ending in .ts or .aac, with or without a query, take the
 * chunk path, and all others get a token added through TokenManager and are delegated. The chunk
 * path blocks the caller until the chunk is stored or the wait runs out, then serves the requested
 * byte range from memory. read and close branch on the isChunk flag set by the last open, so open
 * must come first.
 */
package com.beldevel.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.beldevel.rtcConnection.PeerConnectionsManager;
import com.beldevel.storage.Chunk;
import com.beldevel.storage.Storage;
import com.beldevel.token.TokenManager;
import com.beldevel.tools.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EBDataSource implements DataSource {
    private static final String TAG = EBDataSource.class.getSimpleName();
    private final DataSource httpDataSource;

    /**
     * Full content of the current chunk; a byte range is served from it without copying it first.
     */
    private byte[] data;
    private Uri uri;
    /**
     * url is the full request URI; urlSmall is the same text cut at the first '?' and is the key
     * used for Storage.store.
     */
    private String url;
    private String urlSmall;
    private boolean isChunk;
    /**
     * Next index in data to copy from; it starts at the DataSpec position.
     */
    private int readPosition;
    /**
     * Bytes still to serve; read returns end of input once it reaches zero.
     */
    private int bytesRemaining;

    /**
     * Runs only WaitForChunk, so open blocks until that wait has ended. Its thread ends when idle,
     * so sources that are no longer used leave none behind.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    public EBDataSource(Context context, String userAgent, @Nullable TransferListener listener) {
        // The final true allows redirects between http and https.
        DataSource.Factory baseDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, listener, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
        // The default factory wraps the HTTP source so that non-network URIs such as files, assets
        // or content URIs can be opened as well.
        this.httpDataSource = new DefaultDataSourceFactory(context, baseDataSourceFactory).createDataSource();
    }

    private long openChunk(final DataSpec dataSpec) throws IOException {
        Log.v(TAG, "fetch " + url);
        // Only starts the fetch; the chunk arrives in Storage later, and the wait below polls for
        // it.
        PeerConnectionsManager.getInstance().fetch(url, Utils.getChunkTimeout());


        //wait for chunk
        try {
            // get() holds this thread until polling ends. An interrupt or failure is only logged,
            // and the storage lookup below decides whether open succeeds.
            executorService.submit(new WaitForChunk()).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, (e.getMessage() == null ? e.toString() : e.getMessage()));
        }

        // Looked up without the query, so "h/s/1.ts?tok=a" and "h/s/1.ts" find the same chunk.
        Chunk chunk = Storage.store.get(urlSmall);

        if (chunk == null) {
            Log.e(TAG, "chunk not available " + url);
            data = null;
            throw new IOException("chunk not available " + url);
        }

        data = chunk.getContent();
        Log.v(TAG, "end wait " + url);


        // Example with a 1000-byte chunk: position 200 and unset length gives bytesRemaining 800;
        // position 200 and length 900 gives 200 + 900 = 1100 > 1000 and throws.
        readPosition = (int) dataSpec.position;
        if (data == null)
            return C.LENGTH_UNSET;

        bytesRemaining = (int) (dataSpec.length == C.LENGTH_UNSET ? (data.length - dataSpec.position) : dataSpec.length);
        if (bytesRemaining <= 0 || (readPosition + bytesRemaining) > data.length) {
            throw new IOException("Unsatisfiable range: [" + readPosition + ", " + dataSpec.length + "], length: " + data.length);
        }
        return bytesRemaining;
    }

    // Waits up to 14 seconds for the chunk to appear in storage
    private class WaitForChunk implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            long sleptTime = 0;

            //Wait until the chunk is stored
            while (Storage.store.get(urlSmall) == null) {
                Thread.sleep(100);
                sleptTime += 100;

                //give up after 14 sec
                if (14000 < sleptTime) {
                    break;
                }

            }

            return true;
        }
    }

    private void updateUri(Uri uri) {
        this.uri = uri;
        this.url = uri.toString();
        this.urlSmall = this.url.split("\\?")[0];
        // The suffix may end the URL or come right before a query: "x.aac" and "x.aac?t=1" are
        // chunks, but "x.ts/y" is not.
        this.isChunk = this.url.endsWith(".ts") || this.url.contains(".ts?") || this.url.endsWith(".aac") || this.url.contains(".aac?");
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        httpDataSource.addTransferListener(transferListener);
    }

    @Override
    public void close() throws IOException {
        // The chunk path has nothing to release; data stays in place until the next open replaces
        // it.
        if (isChunk) {
            Log.v(TAG, "close chunk from beldevel " + this.url);
            uri = null;
        } else {
            Log.v(TAG, "close url " + this.url);
            httpDataSource.close();
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return httpDataSource == null ? Collections.<String, List<String>>emptyMap() : httpDataSource.getResponseHeaders();
    }

    @Override
    public Uri getUri() {
        // Prefers the URI reported by the HTTP source, which can be a redirect target, and falls
        // back to the URI last given to open.
        return (httpDataSource == null || httpDataSource.getUri() == null) ? uri : httpDataSource.getUri();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        updateUri(dataSpec.uri);
        if (isChunk) {
            Log.v(TAG, "open chunk " + this.url);
            return openChunk(dataSpec);
        }
        TokenManager tokenManager = TokenManager.instance();
        // The token is added to the URL with its query removed, so any query parameters in the
        // request are not sent.
        String url = tokenManager == null ? urlSmall : tokenManager.addTokenTo(urlSmall);


        Log.v(TAG, "open url " + url);

        // The new DataSpec keeps the requested range, position and length, with the new URI.
        long result = httpDataSource.open(dataSpec.withUri(Uri.parse(url)));
        // Records the URI the HTTP source reports after opening, which may be a redirect target;
        // url and isChunk follow it for the later read and close.
        updateUri(httpDataSource.getUri());

        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (isChunk) {
            if (readLength == 0)
                return 0;

            if (bytesRemaining == 0)
                return C.RESULT_END_OF_INPUT;

            // Example: a 4096-byte request with 800 bytes remaining copies 800; the next call
            // returns end of input.
            readLength = Math.min(readLength, bytesRemaining);
            System.arraycopy(data, readPosition, buffer, offset, readLength);
            readPosition += readLength;
            bytesRemaining -= readLength;

            return readLength;
        } else {
            if (url.contains("chunks")) {
                String bufS = new String(buffer, "UTF-8");
                Log.v(TAG, bufS);
            }

            return httpDataSource.read(buffer, offset, readLength);
        }
    }
}
