/*
 * Takes a service out of the foreground and removes its notification, using the flag call from API
 * 24 and the boolean call below that.
 */
package com.github.shadowsocks

import android.app.Service
import android.os.Build

object ForegroundHelper {
    /**
     * Leaves the foreground and removes the service's notification.
     */
    @Suppress("DEPRECATION")
    fun stopForeground(service: Service) {
        if (Build.VERSION.SDK_INT >= 24) service.stopForeground(Service.STOP_FOREGROUND_REMOVE) else service.stopForeground(true)
    }
}
