/*
 * Dispatches a HomeFragment dialog click, with the dialog and clicked position, to the buy or
 * share-add-days handler per the code fixed at construction.
 */
package com.github.ss.app.ui;

import android.content.DialogInterface;

/**
 * HomeFragment 中用到的 dialog click listener
 */
public final class HomeDialogClickListener implements DialogInterface.OnClickListener {
    public final HomeFragment fragment;
    public final int type;

    public HomeDialogClickListener(final HomeFragment homeFragment, final int i) {
        this.type = i;
        this.fragment = homeFragment;
    }

    public final void onClick(final DialogInterface dialog, final int position) {
        // Only 0 means buy; every other value goes to the share-add-days handler.
        switch (this.type) {
            case 0:
                HomeFragment.onBuyClick(this.fragment, dialog, position);
                break;
            default:
                HomeFragment.onShareAddDaysClick(this.fragment, dialog, position);
        }
    }
}
