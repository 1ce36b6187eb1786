/*
 * Captures a ProgressDialog, a WebFragment and a String so an order status request's outcome is
 * handled by WebFragment with them; ConsumerDispatcher code 4 and its default branch apply it.
 */
package com.github.ss.app.ui;

import android.app.ProgressDialog;

import kotlin.jvm.functions.Function1;

/**
 * WebFragment中用到Function
 */
public final class WebFragmentFunction implements Function1 {
    public final ProgressDialog progressDialog;
    public final WebFragment fragment;
    public final String text;
    public final int type;

    public WebFragmentFunction(final ProgressDialog progressDialog, final WebFragment webFragment, final String str, final int i) {
        this.type = i;
        this.progressDialog = progressDialog;
        this.fragment = webFragment;
        this.text = str;
    }

    public final Object invoke(final Object p) {

        // 0 takes the status response String; any other code the Throwable, both alongside the
        // three captured values.
        switch (this.type) {
            case 0:
                return WebFragment.handleOrderStatusResponse(this.progressDialog, this.fragment, this.text, (String) p);
            default:
                return WebFragment.handleOrderStatusError(this.progressDialog, this.fragment, this.text, (Throwable) p);
        }
    }
}
