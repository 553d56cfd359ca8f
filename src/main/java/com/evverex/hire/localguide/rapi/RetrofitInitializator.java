/*
 * Keeps one lazily created instance that caches a Retrofit client per URL string. Every client
 * shares one Jackson ObjectMapper for conversion. getRetrofit looks up the client for the app's
 * serverUrl string resource.
 */
package com.evverex.hire.localguide.rapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;

import java.util.HashMap;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RetrofitInitializator {
    private HashMap<String, Retrofit> retrofitHashMap = null;
    private static RetrofitInitializator retrofitInitializator = null;
    ObjectMapper mapper;

    private RetrofitInitializator() {
        retrofitHashMap = new HashMap<>();
        mapper = new ObjectMapper();
    }

    /**
     * @return RetrofitInitializator instance
     */
    public static RetrofitInitializator getMe() {
        if (retrofitInitializator == null) {
            retrofitInitializator = new RetrofitInitializator();
        }
        return retrofitInitializator;
    }

    public synchronized Retrofit getRetrofit() {
        return getRetrofitForUrl(MyApplication.getAppContext().getString(R.string.serverUrl));
    }

    /**
     * @param url retrofit endpoint
     * @return retrofit
     */
    public synchronized Retrofit getRetrofitForUrl(String url) {

        Retrofit retrofit = retrofitHashMap.get(url);

        if (retrofit == null) {
            String baseUrl = url;
            if (!baseUrl.endsWith("/"))
                baseUrl = baseUrl + "/";
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(JacksonConverterFactory.create(mapper))
                    .build();
            retrofitHashMap.put(url, retrofit);
        }

        return retrofit;
    }


}
