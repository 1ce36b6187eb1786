/*
 * Adapts MeFragment's network callbacks to one-argument Kotlin functions that FragmentConsumer
 * codes 18 onward apply, so a response String or error Throwable reaches the matching MeFragment
 * handler with the fragment attached. The code passed at construction fixes both the handler and
 * the argument type.
 */
package com.github.ss.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * MeFragment中用到Function
 */
public final class MeFragmentFunction implements Function1 {
    public final MeFragment fragment;
    public final int type;

    public MeFragmentFunction(final MeFragment meFragment, final int i) {
        this.type = i;
        this.fragment = meFragment;
    }

    public final Object invoke(final Object p0) {
        // String responses go to codes 0, 1, 3, 5, 7 and 10; Throwables to 2, 4, 6, 8, 9 and any
        // other code, for example 11 for a login error.
        switch (this.type) {
            case 0:
                return MeFragment.onEmailBound(this.fragment, (String) p0);
            case 1:
                return MeFragment.onShareStatsResult(this.fragment, (String) p0);
            case 2:
                return MeFragment.onShareStatsError(this.fragment, (Throwable) p0);
            case 3:
                return MeFragment.onUserInfoResult(this.fragment, (String) p0);
            case 4:
                return MeFragment.onUserInfoError(this.fragment, (Throwable) p0);
            case 5:
                return MeFragment.onCheckUpdateResult(this.fragment, (String) p0);
            case 6:
                return MeFragment.onCheckUpdateError(this.fragment, (Throwable) p0);
            case 7:
                return MeFragment.onUnlockResult(this.fragment, (String) p0);
            case 8:
                return MeFragment.onUnlockError(this.fragment, (Throwable) p0);
            case 9:
                return MeFragment.onEmailBindError(this.fragment, (Throwable) p0);
            case 10:
                return MeFragment.onLoginResult(this.fragment, (String) p0);
            default:
                return MeFragment.onLoginError(this.fragment, (Throwable) p0);
        }
    }
}
