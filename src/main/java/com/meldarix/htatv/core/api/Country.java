/*
 * Builds, once, a Retrofit client for a public IP geolocation service, whose single call fetches
 * "json" under the fixed ENDPOINT and decodes it into CountryResponse. The client logs traffic
 * through LoggingNetworkInterceptor and is cached in a static field. The private constructor keeps
 * the class from being instantiated.
 */
package com.meldarix.htatv.core.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldarix.htatv.core.data.country.CountryResponse;
import com.meldarix.htatv.utils.network.LoggingNetworkInterceptor;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class Country {

    public interface Api {

        String ENDPOINT = "http://ip-api.com/";

        @GET("json")
        Observable<CountryResponse> getCountry();
    }

    private static final String TAG = Api.class.getSimpleName();

    private static Api api;

    public static Api countryApi() {
        // Created on the first call without locking, then reused by every later call.
        if (api == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new LoggingNetworkInterceptor(TAG))
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(Api.ENDPOINT)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gsonConfig()))
                    .client(client)
                    .build()
                    .create(Api.class);
        }
        return api;
    }

    private Country() {
    }

    private static Gson gsonConfig() {
        // A plain Gson with default settings; no custom type adapters are registered.
        return new GsonBuilder()
                .create();
    }
}
