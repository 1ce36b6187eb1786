/*
 * A stateless Runnable calling one of two static PingService core-service stop retries: code 0
 * selects retryStopCoreServiceAgain, any other code retryStopCoreService.
 */
package com.github.ss.app.ui;

/**
 * PingService中用到的两个Runnable
 */
public final class PingServiceRunnable implements Runnable {
    public PingServiceRunnable(final int i) {
        this.type = i;
    }

    public final int type;

    public final void run() {

        switch (this.type) {
            case 0:
                PingService.retryStopCoreServiceAgain();
                return;
            default:
                PingService.retryStopCoreService();
        }
    }
}
