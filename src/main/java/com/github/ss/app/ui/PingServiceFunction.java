/*
 * Turns PingService's ping outcome into a one-argument Kotlin function bound to the service;
 * ConsumerDispatcher codes 0 and 1 apply it.
 */
package com.github.ss.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * PingService 中订阅回调使用的 Function
 */
public final class PingServiceFunction implements Function1 {
    public final PingService service;
    public final int type;

    public PingServiceFunction(final PingService pingService, final int i) {
        this.type = i;
        this.service = pingService;
    }

    public final Object invoke(final Object p) {

        // 0 takes the response String; any other code takes the Throwable.
        switch (this.type) {
            case 0:
                return PingService.onPingResponse(this.service, (String) p);
            default:
                return PingService.onPingError(this.service, (Throwable) p);
        }
    }
}
