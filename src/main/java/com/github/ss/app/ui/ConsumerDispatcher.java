/*
 * Bridges RxJava's Consumer to Kotlin Function1 callbacks owned by PingService, ServerListActivity
 * and WebFragment. The code chosen at construction picks the owner and whether the emitted value
 * is a success or an error, and a static helper on that owner applies the stored function to it.
 */
package com.github.ss.app.ui;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;

/**
 * 订阅成功或者错误时执行的 Consumer，转交给对应的 Function1
 */
public final class ConsumerDispatcher implements Consumer {
    public final int type;
    public final Function1 function;

    public ConsumerDispatcher(final int i, final Function1 function1) {
        this.type = i;
        this.function = function1;
    }

    public final void accept(final Object p) {

        // Each branch casts the function, so the code must match its class: 0 and 1
        // PingServiceFunction, 2 and 3 ServerListFunction, 4 and any other code
        // WebFragmentFunction; 0, 2 and 4 are the success paths.
        switch (this.type) {
            case 0:
                PingService.invokeOnNext((PingServiceFunction) this.function, p);
                return;
            case 1:
                PingService.invokeOnError((PingServiceFunction) this.function, p);
                return;
            case 2:
                ServerListActivity.invokeSuccessFunction((ServerListFunction) this.function, p);
                return;
            case 3:
                ServerListActivity.invokeErrorFunction((ServerListFunction) this.function, p);
                return;
            case 4:
                WebFragment.invokeSuccessCallback((WebFragmentFunction) this.function, p);
                return;
            default:
                WebFragment.invokeErrorCallback((WebFragmentFunction) this.function, p);
        }
    }
}
