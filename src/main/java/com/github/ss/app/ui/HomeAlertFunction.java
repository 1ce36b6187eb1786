/*
 * Captures an AlertDialog and a HomeFragment so a share-link request's outcome can be handed back
 * to HomeFragment together with that dialog; FragmentConsumer codes 10 and 11 apply it.
 */
package com.github.ss.app.ui;

import android.app.AlertDialog;

import kotlin.jvm.functions.Function1;

/**
 * HomeFragment中用到的Function
 */
public final class HomeAlertFunction implements Function1 {
    public final AlertDialog alertDialog;
    public final HomeFragment fragment;
    public final int type;

    public HomeAlertFunction(final AlertDialog alertDialog, final HomeFragment homeFragment, final int i) {
        this.type = i;
        this.alertDialog = alertDialog;
        this.fragment = homeFragment;
    }

    public final Object invoke(final Object p) {

        // Code 0 treats the argument as the response String; any other code as the failure
        // Throwable.
        switch (this.type) {
            case 0:
                return HomeFragment.onShareLinkResponse(alertDialog, fragment, (String) p);
            default:
                return HomeFragment.onShareLinkError(alertDialog, fragment, (Throwable) p);
        }
    }
}
