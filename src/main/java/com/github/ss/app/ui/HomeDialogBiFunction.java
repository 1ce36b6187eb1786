/*
 * A two-argument Kotlin function carrying a HomeFragment and a fixed String, forwarding them with
 * a clicked Dialog and a second String to a share-chooser or update-download handler.
 */
package com.github.ss.app.ui;

import android.app.Dialog;

import kotlin.jvm.functions.Function2;

/**
 * HomeFragment 中用到的 BiFunction
 */
public final class HomeDialogBiFunction implements Function2 {
    public final HomeFragment fragment;
    public final String text;
    public final int type;

    public HomeDialogBiFunction(final HomeFragment homeFragment, final String str, final int i) {
        this.type = i;
        this.fragment = homeFragment;
        this.text = str;
    }

    public final Object invoke(final Object p1, final Object p2) {

        // 0 picks the share chooser; any other code the update download.
        switch (this.type) {
            case 0:
                return HomeFragment.onShareChooserClick(this.fragment, this.text, (Dialog) p1, (String) p2);
            default:
                return HomeFragment.onUpdateDownloadClick(this.fragment, this.text, (Dialog) p1, (String) p2);
        }
    }
}
