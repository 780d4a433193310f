/*
 * Supplies a cached Retrofit client that downloads the app configuration file named by
 * BuildConfig.EB_CONFIG_FILENAME from BuildConfig.EB_CONFIG_ENDPOINT and decodes it into EZBConfig
 * with default Gson. Both parts come from build constants, so, unlike Content, no runtime URL or
 * readiness check is involved. Like Country, the client is built on first use and logs through
 * LoggingNetworkInterceptor.
 */
package com.meldarix.htatv.core.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldarix.htatv.BuildConfig;
import com.meldarix.htatv.core.data.config.EZBConfig;
import com.meldarix.htatv.utils.network.LoggingNetworkInterceptor;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class EbConfig {

    public interface Api {

        /**
         * Annotation values must be compile-time constants, which the build constant is; the path
         * resolves relative to the endpoint, so the endpoint has to end in "/".
         */
        @GET(BuildConfig.EB_CONFIG_FILENAME)
        Observable<EZBConfig> getConfig();
    }

    private static final String TAG = Api.class.getSimpleName();

    private static Api api;

    public static Api configApi() {
        if (api == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new LoggingNetworkInterceptor(TAG))
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(BuildConfig.EB_CONFIG_ENDPOINT)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gsonConfig()))
                    .client(client)
                    .build()
                    .create(Api.class);
        }
        return api;
    }

    private EbConfig() {
    }

    private static Gson gsonConfig() {
        return new GsonBuilder()
                .create();
    }
}
