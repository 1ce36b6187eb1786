/*
 * A stateless one-argument Kotlin function whose code picks among five static handlers: two
 * mapping AppManager.ProxiedApp values and three reacting to a Dialog in HomeFragment or
 * MainActivity.
 */
package com.github.ss.app.ui;

import android.app.Dialog;

import kotlin.jvm.functions.Function1;

/**
 * AppManager、HomeFragment 与 MainActivity 中用到的 Function
 */
public final class ProxiedAppFunction implements Function1 {
    public final int type;

    public ProxiedAppFunction(final int i) {
        this.type = i;
    }

    public final Object invoke(final Object p) {

        // Codes 0 and 1 need a ProxiedApp; 2, 3 and any other code need a Dialog.
        switch (this.type) {
            case 0:
                return AppManager.AppViewHolder.handleApp((AppManager.ProxiedApp) p);
            case 1:
                return AppManager.AppsAdapter.mapApp((AppManager.ProxiedApp) p);
            case 2:
                return HomeFragment.onUpdateDialogDismiss((Dialog) p);
            case 3:
                return MainActivity.markInviteHandledOnCancel((Dialog) p);
            default:
                return MainActivity.markInviteHandledOnDismiss((Dialog) p);
        }
    }
}
