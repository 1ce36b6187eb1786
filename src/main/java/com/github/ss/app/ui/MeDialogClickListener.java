/*
 * A stateless dialog click listener that forwards the dialog and button index to one of three
 * MeFragment cancel handlers chosen by a code.
 */
package com.github.ss.app.ui;

import android.content.DialogInterface;

/**
 * MeFragment 展示 Dialog 时所用的 click listener
 */
public final class MeDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;

    public MeDialogClickListener(final int i) {
        this.type = i;
    }

    public final void onClick(final DialogInterface dialog, final int which) {

        // 0 is the login dialog, 1 a generic cancel, and any other code the unlock dialog.
        switch (this.type) {
            case 0:
                MeFragment.onLoginDialogCancel(dialog, which);
                return;
            case 1:
                MeFragment.onDialogCancel(dialog, which);
                return;
            default:
                MeFragment.onUnlockDialogCancel(dialog, which);
        }
    }
}
