/*
 * Starts the ping service again when the user unlocks the device, but only while one of three
 * proxy background services is running. onReceive checks isVpnServiceRunning first and then starts
 * PingService with a plain intent, which takes the non-alarm path of its onStartCommand; screen on
 * and off broadcasts are accepted and ignored.
 */
package com.github.ss.app.ui

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.github.ss.app.Constants
import com.google.firebase.crashlytics.FirebaseCrashlytics

class PingStarterReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent!!.action) {
            Intent.ACTION_USER_PRESENT -> {
                // 仅当 VPN（ProxyService/VpnService）已启动时才允许拉起 PingService
                if (context != null) {
                    if (!isVpnServiceRunning(context)) {
                        Log.d(Constants.TAG, "PingStarterReceiver: VPN not running, skip starting PingService")
                        return
                    }
                    try {
                        // Starting a service from the background can be refused with
                        // IllegalStateException on Android 8 and later; each failure is only
                        // recorded.
                        context.startService(Intent(context, PingService::class.java))
                    } catch (e: IllegalStateException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    } catch (e: SecurityException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            }
            Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON -> {}
        }
    }

    fun isVpnServiceRunning(context: Context): Boolean {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
            // From Android 8 this call lists only the caller's own services, so the check finds
            // the target classes only when this app runs them.
            val services = am.getRunningServices(Int.MAX_VALUE).orEmpty()
            if (services.isNullOrEmpty()) return false

            val targetClassNames = setOf(
                "com.github.shadowsocks.bg.VpnService",
                "com.github.shadowsocks.bg.ProxyService",
                "com.github.shadowsocks.bg.TransproxyService"
            )
            // Exact class-name match; any one of the three counts as running.
            for (s in services) {
                val className = s.service.className
                if (className in targetClassNames) return true
            }
            return false
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // 找不到类/无权限等情况下，保守起见不启动
            return false
        }
    }
}
