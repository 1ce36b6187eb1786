// Stand-in for the shadowsocks core (not served; a VPN is a device and is not rebuilt):
// starts and stops the stand-in VPN service.
package com.github.shadowsocks

import android.app.Application
import android.content.Intent
import com.github.shadowsocks.bg.VpnService

object Core {
    lateinit var app: Application
        private set

    fun init(app: Application) {
        this.app = app
    }

    fun startService() {
        app.startService(Intent(app, VpnService::class.java))
    }

    fun stopService() {
        app.stopService(Intent(app, VpnService::class.java))
    }
}
