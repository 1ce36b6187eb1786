/*
 * Routes taps on MeFragment views to login, unlock, update-check or email-binding handlers,
 * selected by a code set when the listener is created.
 */
package com.github.ss.app.ui;

import android.view.View;

/**
 * MeFragment 的 view click listener
 */
public final class MeViewClickListener implements View.OnClickListener {
    public final MeFragment fragment;
    public final int type;

    public MeViewClickListener(final MeFragment meFragment, final int i) {
        this.type = i;
        this.fragment = meFragment;
    }

    public final void onClick(final View p) {

        // Codes 0, 1 and 2 are explicit; any other value, negatives included, binds email.
        switch (this.type) {
            case 0:
                MeFragment.onLoginClick(fragment, p);
                return;
            case 1:
                MeFragment.onUnlockClick(fragment, p);
                return;
            case 2:
                MeFragment.onCheckUpdateClick(fragment, p);
                return;
            default:
                MeFragment.onBindEmailClick(fragment, p);
        }
    }
}
