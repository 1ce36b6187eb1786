/*
 * Supplies a TLS hostname check that defers entirely to RetrofitManager.verifyHostname, passing
 * host and session through unchanged.
 */
package com.github.ss.app.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * HostNameVerifier设置
 */
public final class RetrofitHostnameVerifier implements HostnameVerifier {
    public RetrofitHostnameVerifier() {
    }

    public final boolean verify(final String host, final SSLSession session) {
        return RetrofitManager.verifyHostname(host, session);
    }
}
