/*
 * Adapts OkHttp's Interceptor to static handlers in RetrofitManager, choosing the request,
 * response or default path by the int fixed at construction.
 */
package com.github.ss.app.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Retrofit使用的Interceptor
 */
public final class RetrofitInterceptor implements Interceptor {
    public RetrofitInterceptor(final int type) {
        this.type = type;
    }

    public final int type;

    public final Response intercept(final Chain chain) throws IOException {

        // 0 routes to interceptRequest and 1 to interceptResponse; any other value, such as 2 or
        // -1, goes to interceptDefault.
        switch (this.type) {
            case 1:
                return RetrofitManager.interceptResponse(chain);
            case 0:
                return RetrofitManager.interceptRequest(chain);
            default:
                return RetrofitManager.interceptDefault(chain);
        }
    }
}
