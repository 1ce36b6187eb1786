/*
 * A two-argument Kotlin function with no captured state; its type code routes the pair of
 * arguments to one of three static handlers in HomeFragment or MainActivity.
 */
package com.github.ss.app.ui;

import android.app.Dialog;

import kotlin.jvm.functions.Function2;

/**
 * HomeFragment 与 MainActivity 中用到的 Function2
 */
public final class DialogStringFunction implements Function2 {
    public final int type;

    public DialogStringFunction(final int i) {
        this.type = i;
    }

    public final Object invoke(final Object p1, final Object p2) {

        // Code 1 takes two Strings for createUserListPair; 0 and every other code take a Dialog
        // followed by a String.
        switch (this.type) {
            case 0:
                return HomeFragment.onDismissDialogInput((Dialog) p1, (String) p2);
            case 1:
                return HomeFragment.createUserListPair((String) p1, (String) p2);
            default:
                return MainActivity.dismissDialog((Dialog) p1, (String) p2);
        }
    }
}
