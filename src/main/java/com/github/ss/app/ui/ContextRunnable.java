/*
 * Packages work as a Runnable holding a ContextWrapper, such as an activity or service, whose type
 * code picks one of three static actions on HomeFragment, MainActivity or PingService.
 */
package com.github.ss.app.ui;

import android.content.ContextWrapper;

import androidx.fragment.app.FragmentActivity;

/**
 * HomeFragment、MainActivity 与 PingService 中用到的 Runnable
 */
public final class ContextRunnable implements Runnable {
    public final ContextWrapper contextWrapper;
    public final int type;

    public ContextRunnable(final ContextWrapper contextWrapper, final int i) {
        this.type = i;
        this.contextWrapper = contextWrapper;
    }

    public final void run() {

        // Each branch casts the wrapper: code 0 needs a FragmentActivity, 1 a MainActivity, and
        // any other code a PingService.
        switch (this.type) {
            case 0:
                HomeFragment.promptNotificationPermission((FragmentActivity) this.contextWrapper);
                return;
            case 1:
                MainActivity.runInviteCheckOnFocus((MainActivity) this.contextWrapper);
                return;
            default:
                PingService.stopSelfNow((PingService) this.contextWrapper);
        }
    }
}
