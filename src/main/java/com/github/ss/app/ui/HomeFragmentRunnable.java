/*
 * Lets one of four static HomeFragment actions run as a Runnable, capturing the fragment and an
 * action code at construction.
 */
package com.github.ss.app.ui;

/**
 * HomeFragment中用到的四个Runnable
 */
public final class HomeFragmentRunnable implements Runnable {
    public final HomeFragment fragment;
    public final int type;

    public HomeFragmentRunnable(final HomeFragment homeFragment, final int i) {
        this.type = i;
        this.fragment = homeFragment;
    }

    public final void run() {

        // 0 shows a VPN-unsupported toast, 1 prompts about battery optimization, 2 reconnects, and
        // any other code shows the VPN-unsupported hint.
        switch (this.type) {
            case 0:
                HomeFragment.showVpnUnsupportedToast(this.fragment);
                return;
            case 1:
                HomeFragment.promptBatteryOptimization(this.fragment);
                return;
            case 2:
                HomeFragment.reconnectShadowsocks(this.fragment);
                return;
            default:
                HomeFragment.showVpnUnsupportedHint(this.fragment);
        }
    }
}
