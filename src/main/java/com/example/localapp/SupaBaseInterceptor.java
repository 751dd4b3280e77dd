/*
 * Plugs into OkHttp as an interceptor, delegating each intercepted call's chain to
 * SupaBaseClient.interceptRequest.
 */
package com.example.localapp;

/** Interceptor de SupaBaseClient. */
public final class SupaBaseInterceptor implements okhttp3.Interceptor {
    @Override
    public final okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) {
        return SupaBaseClient.interceptRequest(chain);
    }
}
