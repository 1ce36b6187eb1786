/*
 * Turns HomeFragment's server, info and dialog callbacks into one-argument Kotlin functions, with
 * a code set at construction naming the handler and therefore the argument type.
 * FragmentConsumer's home branches feed it network responses, errors and dialog results.
 */
package com.github.ss.app.ui;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/**
 * HomeFragment 中用到的 Function
 */
public final class HomeFragmentFunction implements Function1 {
    public final HomeFragment fragment;
    public final int type;

    public HomeFragmentFunction(final HomeFragment homeFragment, final int i) {
        this.type = i;
        this.fragment = homeFragment;
    }

    public final Object invoke(final Object p) {

        // Argument types by code: 1 and 5 a response String, 0, 2 and 6 a Throwable, 3 and 4 a
        // MaterialDialog, and any other code a Pair from the server pick.
        switch (this.type) {
            case 0:
                return HomeFragment.onPermittedServerError(this.fragment, (Throwable) p);
            case 1:
                return HomeFragment.handleServerInfoResponse(this.fragment, (String) p);
            case 2:
                return HomeFragment.onServerInfoError(this.fragment, (Throwable) p);
            case 3:
                return HomeFragment.openBuyListFromDialog(this.fragment, (MaterialDialog) p);
            case 4:
                return HomeFragment.onInfoDialogAction(this.fragment, (MaterialDialog) p);
            case 5:
                return HomeFragment.handleInfoResponse(this.fragment, (String) p);
            case 6:
                return HomeFragment.onInfoError(this.fragment, (Throwable) p);
            default:
                return HomeFragment.onPermittedServerPicked(this.fragment, (Pair) p);
        }
    }
}
