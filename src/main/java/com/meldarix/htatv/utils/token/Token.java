package com.meldarix.htatv.utils.token;

import com.meldarix.htatv.utils.network.LoggingNetworkInterceptor;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Single;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Api to retrieve the token for a stream url.
 */
public class Token {
    private static final String TAG = Api.class.getSimpleName();

    private static Api api;

    /**
     * Built once and cached, so later calls reuse the first client and their baseUrl is ignored.
     */
    static Api tokenApi(String baseUrl) {
        if (api == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new LoggingNetworkInterceptor(TAG))
                    .build();

            // Retrofit needs a base URL whose path ends in "/", so the "." paths below resolve to
            // the base URL itself. The query is left out: the calls add their own "url" parameter.
            String path = baseUrl.split("\\?")[0];
            api = new Retrofit.Builder()
                    .baseUrl(path.endsWith("/") ? path : path + "/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(client)
                    .build()
                    .create(Api.class);
        }
        return api;
    }

    public interface Api {

        /**
         * With encoded = true the url value is sent as given, without being encoded again.
         */
        @GET(".")
        Single<String> getToken(@Query(value = "url", encoded = true) String url);

        @GET(".")
        Call<String> getTokenSync(@Query(value = "url", encoded = true) String url);

    }

    private Token() {
    }

}
