package com.example.localapp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for Supabase. The project URL and anon key are settings (system properties
 * supabase.url and supabase.key) with placeholder defaults. Callbacks run on the main thread.
 */
public final class SupaBaseClient {

    static final String BASE_URL = System.getProperty("supabase.url", "https://your-project.supabase.co/");
    static final String ANON_KEY = System.getProperty("supabase.key", "your-anon-key");

    private static Retrofit retrofit;
    private static String authToken;

    private SupaBaseClient() {}

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            OkHttpClient http = new OkHttpClient.Builder().addInterceptor(new SupaBaseInterceptor()).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(http)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(new ConNulos())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * JsonObject bodies list the columns to write, and a null there clears its column (an edit
     * that removes the photo), so they keep their nulls. A Ticket is sent without them, which
     * leaves id_ticket to the database.
     */
    private static final class ConNulos extends Converter.Factory {
        private final GsonConverterFactory gson = GsonConverterFactory.create(new GsonBuilder().serializeNulls().create());

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            return type == JsonObject.class
                    ? gson.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit) : null;
        }
    }

    public static void setAuthToken(String token) {
        authToken = token;
    }

    /** Adds the apikey header and the bearer token, or the anon key until a token is set. */
    static okhttp3.Response interceptRequest(okhttp3.Interceptor.Chain chain) {
        Request request = chain.request().newBuilder()
                .header("apikey", ANON_KEY)
                .header("Authorization", "Bearer " + (authToken != null ? authToken : ANON_KEY))
                .build();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            // SupaBaseInterceptor declares no IOException; OkHttp still has to see one.
            throw SupaBaseClient.<RuntimeException>relanzar(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T relanzar(Throwable e) throws T {
        throw (T) e;
    }
}
