// Stand-in for the shadowsocks core's settings store: the settings the app and the stand-in
// VPN service use, in SharedPreferences.
package com.github.shadowsocks.preference

import android.content.Context
import android.content.SharedPreferences
import com.github.shadowsocks.Core

object DataStore {
    class Store(private val prefs: SharedPreferences) {
        fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
        fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
        fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
        fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
        fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
        fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    }

    val publicStore: Store
        get() = Store(Core.app.getSharedPreferences("shadowsocks", Context.MODE_PRIVATE))

    /** The server link the VPN service connects with. */
    var link: String
        get() = publicStore.getString("link", "")
        set(value) = publicStore.putString("link", value)

    /** The route: true bypasses China, false proxies all. */
    var bypassChina: Boolean
        get() = publicStore.getBoolean("bypassChina", true)
        set(value) = publicStore.putBoolean("bypassChina", value)

    /** The DNS relay's UDP port on 127.0.0.1. */
    var portLocalDns: Int
        get() = publicStore.getInt("portLocalDns", 5450)
        set(value) = publicStore.putInt("portLocalDns", value)

    /** The proxy's SOCKS5 port on 127.0.0.1. */
    var portProxy: Int
        get() = publicStore.getInt("portProxy", 1080)
        set(value) = publicStore.putInt("portProxy", value)

    /** The remote DNS server, asked through the proxy. */
    var remoteDns: String
        get() = publicStore.getString("remoteDns", "8.8.8.8")
        set(value) = publicStore.putString("remoteDns", value)

    /** The local DNS server and its port, asked directly. */
    var localDns: String
        get() = publicStore.getString("localDns", "223.5.5.5")
        set(value) = publicStore.putString("localDns", value)

    var localDnsPort: Int
        get() = publicStore.getInt("localDnsPort", 53)
        set(value) = publicStore.putInt("localDnsPort", value)
}
