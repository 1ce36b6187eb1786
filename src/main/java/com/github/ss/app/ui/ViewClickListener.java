/*
 * Shares one View.OnClickListener class across AppManager, BuyListFragment, BuyLogActivity,
 * ServerListActivity and WebFragment, storing the screen as an Object beside a code saying which
 * one it is.
 */
package com.github.ss.app.ui;

import android.view.View;

/**
 * 多个界面共用的 View click listener
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    public ViewClickListener(final Object obj, final int i) {
        this.type = i;
        this.target = obj;
    }

    public final void onClick(final View p) {

        // The code must match the target's class, as each branch casts it: 0 AppManager, 1
        // BuyListFragment, 2 BuyLogActivity, 3 ServerListActivity, anything else WebFragment.
        switch (this.type) {
            case 0:
                AppManager.onViewClick((AppManager) this.target, p);
                break;
            case 1:
                BuyListFragment.onViewClick((BuyListFragment) this.target, p);
                break;
            case 2:
                BuyLogActivity.onBackClick((BuyLogActivity) this.target, p);
                break;
            case 3:
                ServerListActivity.onBackClick((ServerListActivity) this.target, p);
                break;
            default:
                WebFragment.onNavigationClick((WebFragment) this.target, p);
        }
    }
}
