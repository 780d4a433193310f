/*
 * Provides a Retrofit client for the content backend: grids by type and orientation, single
 * channels by id, and config items. The backend address comes from setUrl or, failing that, from
 * Prefs when contentApi is called; with neither, contentApi throws IllegalStateException. Both url
 * and the built Api live on one lazily created private instance, and the Api is built once and
 * reused. Its Gson decodes Countries through CountriesAdapter.
 */
package com.meldarix.htatv.core.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldarix.htatv.core.data.config.ConfigItem;
import com.meldarix.htatv.core.data.grid.Channel;
import com.meldarix.htatv.core.data.grid.Countries;
import com.meldarix.htatv.core.data.grid.Grid;
import com.meldarix.htatv.core.data.grid.adapters.CountriesAdapter;
import com.meldarix.htatv.core.prefs.Prefs;
import com.meldarix.htatv.utils.network.LoggingNetworkInterceptor;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class Content {

    public interface Api {

        @GET("grids/{type}")
        Observable<Grid> getGrid(
                @Path("type") String type,
                @Query("orientation") String orientation
        );

        @GET("channels/{id}")
        Observable<Channel> getChannel(
                @Path("id") int id
        );

        @GET("configs")
        Observable<List<ConfigItem>> getConfig();
    }

    private static final String TAG = Api.class.getSimpleName();

    private static Content instance;

    /**
     * Created on the first static call, with no locking around the null check.
     */
    private static Content instance() {
        if (instance == null)
            instance = new Content();
        return instance;
    }

    private String url;
    private Api api;

    private Content() {
    }

    public static void setUrl(String url) {
        // Appends a trailing slash when absent, e.g. "host/api" becomes "host/api/", because
        // Retrofit requires a base URL ending in "/" to resolve relative paths such as
        // "grids/{type}".
        instance().url = url.endsWith("/") ? url : url + "/";
    }

    public static Api contentApi(Context context) {
        if (!instance().isReady(context))
            throw new IllegalStateException("No backend URL!");
        return instance().createApi();
    }

    private boolean isReady(Context context) {
        // Only an empty url triggers the Prefs lookup, so a url already given to setUrl takes
        // precedence over the stored one.
        if (TextUtils.isEmpty(url)) {
            url = Prefs.from(context)
                    .getBackendUrl();
        }
        return !TextUtils.isEmpty(url);
    }

    private Api createApi() {
        // Built on the first call only; later calls return the same Api, with the base URL it had
        // at that moment.
        if (api == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new LoggingNetworkInterceptor(TAG))
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(url)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gsonConfig()))
                    .client(client)
                    .build()
                    .create(Api.class);
        }
        return api;
    }

    private static Gson gsonConfig() {
        return new GsonBuilder()
                .registerTypeAdapter(Countries.class, new CountriesAdapter())
                .create();
    }
}
