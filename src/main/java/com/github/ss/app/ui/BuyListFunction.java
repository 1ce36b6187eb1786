/*
 * Wraps BuyListFragment callbacks as a one-argument Kotlin function; the code fixed in the
 * constructor picks a load-error, response or request-error handler, which gets the fragment plus
 * the argument.
 */
package com.github.ss.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * BuyListFragment，处理响应
 */
public final class BuyListFunction implements Function1 {
    public final BuyListFragment fragment;
    public final int type;

    public BuyListFunction(final BuyListFragment buyListFragment, final int i) {
        this.type = i;
        this.fragment = buyListFragment;
    }

    public final Object invoke(final Object p) {

        // 0 and any code other than 1 expect a Throwable, 1 a String; the wrong kind throws
        // ClassCastException.
        switch (this.type) {
            case 0:
                return BuyListFragment.onLoadError(this.fragment, (Throwable) p);
            case 1:
                return BuyListFragment.handleResponse(this.fragment, (String) p);
            default:
                return BuyListFragment.onRequestError(this.fragment, (Throwable) p);
        }
    }
}
