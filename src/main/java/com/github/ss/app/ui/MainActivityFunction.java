/*
 * Wraps MainActivity's invite error callbacks as one-argument Kotlin functions taking a Throwable,
 * applied by FragmentConsumer codes 14 and 16.
 */
package com.github.ss.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * MainActivity中用到的两个Function
 */
public final class MainActivityFunction implements Function1 {
    public final MainActivity activity;
    public final int type;

    public MainActivityFunction(final MainActivity mainActivity, final int i) {
        this.type = i;
        this.activity = mainActivity;
    }

    public final Object invoke(final Object p) {

        // 0 handles a clipboard invite failure; any other code a network failure during manual
        // invite entry.
        switch (this.type) {
            case 0:
                return MainActivity.onClipboardInviteError(activity, (Throwable) p);
            default:
                return MainActivity.onManualInviteNetworkError(activity, (Throwable) p);
        }
    }
}
