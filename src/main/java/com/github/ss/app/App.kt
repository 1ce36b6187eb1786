/*
 * Runs once per process: records itself as instance, which RetrofitManager reads for its default
 * base URL, and opens the settings store before Core and the debug log tree start.
 */
package com.github.ss.app

import android.app.Application
import com.github.shadowsocks.Core
import com.github.ss.app.utils.Preference
import timber.log.Timber

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        Preference.init(this)
        Core.init(this)
        Timber.plant(Timber.DebugTree())
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
