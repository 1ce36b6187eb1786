/*
 * A one-argument Kotlin function over a Dialog that copies a share link or opens an update URL;
 * constructor parameter order, not a code argument, picks the action.
 */
package com.github.ss.app.ui;

import android.app.Dialog;

import kotlin.jvm.functions.Function1;

/**
 * HomeFragment 中使用的两个 Function
 */
public final class HomeDialogFunction implements Function1 {
    public final HomeFragment fragment;
    public final String text;
    public final int type;

    public HomeDialogFunction(final HomeFragment homeFragment, final String str) {
        // The (fragment, text) order sets type 0, which copies the share link.
        this.type = 0;
        this.fragment = homeFragment;
        this.text = str;
    }

    public final Object invoke(final Object p) {

        switch (this.type) {
            case 1:
                return HomeFragment.openUpdateUrl(this.fragment, this.text, (Dialog) p);
            default:
                return HomeFragment.copyShareLink(this.fragment, this.text, (Dialog) p);
        }
    }

    public HomeDialogFunction(final String str, final HomeFragment homeFragment) {
        // The (text, fragment) order sets type 1, which opens the update URL.
        this.type = 1;
        this.text = str;
        this.fragment = homeFragment;
    }
}
