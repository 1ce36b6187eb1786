/*
 * Routes a dialog button click to MeFragment or WebFragment, holding the fragment as their shared
 * BaseFragment type and downcasting by the code given at construction.
 */
package com.github.ss.app.ui;

import android.content.DialogInterface;

import com.github.ss.app.base.BaseFragment;

/**
 * MeFragment 与 WebFragment 的 dialog click listener
 */
public final class FragmentDialogClickListener implements DialogInterface.OnClickListener {
    public final BaseFragment fragment;
    public final int type;

    public FragmentDialogClickListener(final BaseFragment baseFragment, final int i) {
        this.type = i;
        this.fragment = baseFragment;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        // Code 0 needs a MeFragment and handles unlock confirmation; any other code needs a
        // WebFragment, else the cast throws on click.
        switch (this.type) {
            case 0:
                MeFragment.onUnlockConfirm((MeFragment)this.fragment, dialog, which);
                break;
            default:
                WebFragment.onRetryCancelClick((WebFragment)this.fragment, dialog, which);
        }
    }
}
