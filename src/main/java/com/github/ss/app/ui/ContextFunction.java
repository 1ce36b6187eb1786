/*
 * Binds a Context to a one-argument Kotlin function that either maps a ProxiedApp through
 * AppManager's adapter or opens a Uri stream via HomeFragment, depending on a type code.
 */
package com.github.ss.app.ui;

import android.content.Context;
import android.net.Uri;

import kotlin.jvm.functions.Function1;

/**
 * Invokes function with context and input value
 */
public final class ContextFunction implements Function1 {
    public final Context context;
    public final int type;

    public ContextFunction(final Context context, final int i) {
        this.type = i;
        this.context = context;
    }

    public final Object invoke(final Object p) {

        switch (this.type) {
            case 0:
                // Code 0 requires the stored context to be an AppManager, otherwise the cast
                // throws ClassCastException.
                return AppManager.AppsAdapter.mapAppWithManager((AppManager) this.context, (AppManager.ProxiedApp) p);
            default:
                return HomeFragment.openUriStream(this.context, (Uri) p);
        }
    }
}
