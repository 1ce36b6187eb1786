/*
 * Routes taps on HomeFragment views to static handlers, with an action code fixed per listener and
 * the tapped View forwarded unchanged.
 */
package com.github.ss.app.ui;

import android.view.View;

/**
 * HomeFragment 中用到的 view click listener
 */
public final class HomeViewClickListener implements View.OnClickListener {
    public final HomeFragment fragment;
    public final int type;

    public HomeViewClickListener(final HomeFragment homeFragment, final int i) {
        this.type = i;
        this.fragment = homeFragment;
    }

    public final void onClick(final View v) {

        // 0 connect, 1 server list, 2 share, 3 contact; every other code installs the downloaded
        // APK through HomeFragment$downHandler$1 rather than HomeFragment itself.
        switch (this.type) {
            case 0:
                HomeFragment.onConnectButtonClick(this.fragment, v);
                return;
            case 1:
                HomeFragment.onServerListClick(this.fragment, v);
                return;
            case 2:
                HomeFragment.onShareClick(this.fragment, v);
                return;
            case 3:
                HomeFragment.onContactClick(this.fragment, v);
                return;
            default:
                HomeFragment$downHandler$1.installDownloadedApk(this.fragment, v);
        }
    }
}
