/*
 * OkHttp interceptor that logs every call under the given tag. Method and URL are logged at debug
 * level, followed by the status code and whether a cached or a network response was involved.
 * Request and response headers and the round-trip time are logged at verbose level.
 */
package com.meldarix.htatv.utils.network;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingNetworkInterceptor implements Interceptor {

    @NonNull
    private final String tag;

    public LoggingNetworkInterceptor(@NonNull String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // The request is logged before chain.proceed sends it and the response after it returns;
        // an IOException from proceed passes through without a response log.
        return logResponse(chain, logRequest(chain));
    }

    private Request logRequest(Chain chain) {
        Request request = chain.request();

        Log.d(tag, "Request: [" + request.method() + "] " + request.url());
        Log.v(tag, "Request headers: " + request.headers().toString());

        return request;
    }

    private Response logResponse(Chain chain, Request request) throws IOException {
        Response response = chain.proceed(request);
        boolean fromCache = response.cacheResponse() != null;
        boolean networkUsed = response.networkResponse() != null;
        // Milliseconds between sending and receiving, converted to seconds: 1500 ms becomes 1.5.
        float responseDuration = (response.receivedResponseAtMillis() - response.sentRequestAtMillis()) / (float) 1000;
        Log.d(tag, "Response: [" + response.code() + "] fromCache: " + fromCache + ", useNetwork: " + networkUsed);
        Log.v(tag, "Response headers: " + response.headers().toString());
        Log.v(tag, "Response duration: " + responseDuration);

        return response;
    }
}
