package com.example.localapp;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for Cloudinary's upload API. The base URL is a setting (system property
 * cloudinary.url). Callbacks run on the main thread.
 */
public final class CloudinaryClient {

    static final String BASE_URL = System.getProperty("cloudinary.url", "https://api.cloudinary.com/v1_1/");

    private static Retrofit retrofit;

    private CloudinaryClient() {}

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
