/*
 * Adapts BuyLogActivity's pay-log callbacks to a one-argument Kotlin function, with a type code
 * chosen at construction selecting the handler.
 */
package com.github.ss.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * BuyLogActivity 内使用
 */
public final class BuyLogFunction implements Function1 {
    public final BuyLogActivity activity;
    public final int type;

    public BuyLogFunction(final BuyLogActivity buyLogActivity, final int i) {
        this.type = i;
        this.activity = buyLogActivity;
    }

    public final Object invoke(final Object p) {

        // 0 treats the argument as the response String; any other code treats it as a Throwable
        // and forwards it as an error.
        switch (this.type) {
            case 0:
                return BuyLogActivity.handlePayLogResponse(this.activity, (String) p);
            default:
                return BuyLogActivity.forwardError(this.activity, (Throwable) p);
        }
    }
}
