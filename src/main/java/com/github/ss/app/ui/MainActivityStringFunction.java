/*
 * Holds two ints and a MainActivity so a clipboard invite response String reaches
 * MainActivity.handleClipboardInviteResponse with them; FragmentConsumer code 17 applies it.
 */
package com.github.ss.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * MainActivity中用到的String Function
 */
public final class MainActivityStringFunction implements Function1 {
    public final int secondValue;
    public final int firstValue;
    public final MainActivity activity;

    public MainActivityStringFunction(final int i, final int i2, final MainActivity mainActivity) {
        this.firstValue = i;
        this.secondValue = i2;
        this.activity = mainActivity;
    }

    public final Object invoke(final Object p) {
        // The ints are passed in constructor order, firstValue before secondValue.
        return MainActivity.handleClipboardInviteResponse(this.firstValue, this.secondValue, this.activity, (String) p);
    }
}
