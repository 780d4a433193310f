/*
 * Keeps a token for one stream URL and refreshes it on a timer. create builds one shared instance,
 * or restarts the timer on the existing one. The timer calls fetchToken at once and then once per
 * validity period, and stores each result on the main thread. getToken returns the stored token;
 * when protection is on but no token has arrived yet, it blocks on a synchronous fetch. With
 * protection off, no request is made and getToken returns the empty string.
 */
package com.meldarix.htatv.utils.token;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Token manager class to fetch token for current stream url
 * It fetches a new token periodically base on current validity interval.
 *
 */
public class TokenManager {
    private static final String TAG = TokenManager.class.getSimpleName();
    private static final String URL_PARAM = "url=";

    public static TokenManager instance;

    private TokenStatus tokenStatus;
    private int validityInSeconds;
    private String url;

    private Disposable tokenTask;
    private String currentToken = "";

    public static void create(boolean protections, String url, String validity) {
        Log.d(TAG, "create");
        if (instance == null) {
            instance = new TokenManager(protections, url, validity);
        } else {
            // On later calls the arguments are ignored and only the existing instance's timer is
            // started again.
            instance.startScheduling();
        }
    }

    private TokenManager(boolean protections, String url, String validity) {
        //If server doesn't provide a secure stream, we don't call to get the token
        tokenStatus = (protections) ? TokenStatus.PROTECTED : TokenStatus.OPEN;
        this.url = url;
        // Refreshes one second before the stated validity ends, but no more often than every 10
        // seconds: "30" gives 29 and "5" gives 10. A non-numeric validity makes parseInt throw.
        this.validityInSeconds = Math.max(10, Integer.parseInt(validity) - 1);

        startScheduling();
    }

    public void cancelScheduling() {
        Log.d(TAG, "cancelScheduling");
        // tokenTask stays null until scheduling starts, and scheduling never starts when
        // protection is off.
        if (tokenTask != null) {
            tokenTask.dispose();
        }
    }

    private void startScheduling() {
        if (tokenStatus != TokenStatus.PROTECTED) {
            Log.i(TAG, "No token protection");
            return;
        }

        Log.d(TAG, "startScheduling");
        tokenTask = Flowable.interval(0, validityInSeconds, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> fetchToken(),
                        e -> Log.e(TAG, "Error in token task: " + e.getMessage()));
    }

    private void fetchToken() {
        Log.d(TAG, "fetchToken");
        //Pass on the part after "url=" as the query parameter, if present
        String tempUrl = url.contains(URL_PARAM) ? url.substring(url.indexOf(URL_PARAM) + URL_PARAM.length()) : null;

        Token.tokenApi(url)
                .getToken(tempUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentToken -> {
                            Log.v(TAG, "Token fetched");
                            this.currentToken = currentToken;
                        },
                        e -> Log.e(TAG, "Error fetching token: " + e.getMessage()));
    }

    private void fetchTokenSync() {
        Log.d(TAG, "fetchTokenSync");
        try {
            //Pass on the part after "url=" as the query parameter, if present
            String tempUrl = url.contains(URL_PARAM) ? url.substring(url.indexOf(URL_PARAM) + URL_PARAM.length()) : null;

            // Retrofit's body() is null on a non-success response, so currentToken can become null
            // here.
            currentToken = Token.tokenApi(url)
                    .getTokenSync(tempUrl)
                    .execute()
                    .body();
            Log.v(TAG, "Token fetched");
        } catch (IOException e) {
            Log.e(TAG, "Error fetching token sync.: " + e.getMessage());
            // Resetting to empty makes the next getToken call try the synchronous fetch again.
            currentToken = "";
        }
    }

    public String getToken() {
        if (tokenStatus == TokenStatus.PROTECTED && TextUtils.isEmpty(currentToken)) {
            // This runs network I/O on the calling thread, and Android rejects network calls made
            // on the main thread.
            fetchTokenSync();
        }
        return currentToken;
    }

}
