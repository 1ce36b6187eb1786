/*
 * Gathers static helpers in a companion object: checks of the active network through
 * ConnectivityManager, a device id built from ANDROID_ID and cached in IMEI, local and DNS address
 * lookups, package metadata reads, and typed key-value storage through the Preference delegate and
 * DataStore.publicStore. Each stored value is addressed only by a string key, so a setter and its
 * matching getter must use the same key and type. saveInfo spreads one InfoBean across the email,
 * user and day-count keys. mapToString turns a map into a URL-encoded query string.
 */
package com.github.ss.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.github.shadowsocks.preference.DataStore
import com.github.ss.app.bean.InfoBean
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URL
import java.net.URLEncoder

class TTUtil {
    companion object {

        var NET_CNNT_BAIDU_OK = 1 // NetworkAvailable

        var NET_CNNT_BAIDU_TIMEOUT = 2

        var NET_NOT_PREPARE = 3

        var NET_ERROR = 4

        /**
         * Connect timeout in milliseconds, applied by pingNetWork, so that check gives up after 3
         * seconds.
         */
        private val TIMEOUT = 3000 // 超时时间

        /**
         * 检查当前网络是否可用
         */
        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean { // 获取手机所有连接管理对象
            val connectivity = context.applicationContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager // 获取网络连接管理的对象
            val info = connectivity.activeNetworkInfo // 判断当前网络是否已经连接
            // Returns false when there is no active network at all, as well as when the active one
            // reports it is not available.
            return info != null && info.isAvailable
        }

        @JvmStatic
        fun isWifi(context: Context): Boolean {
            val connectivity = context.getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager // 获取网络连接管理的对象
            val info = connectivity.activeNetworkInfo
            // Only the active network is checked, so a Wi-Fi network that is up but not active
            // still gives false.
            return info != null && info.type == ConnectivityManager.TYPE_WIFI
        }

        @JvmStatic
        fun is2G(context: Context): Boolean {
            val connectivity = context.getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager // 获取网络连接管理的对象
            val info = connectivity.activeNetworkInfo
            // True only when the active network's subtype is EDGE, GPRS or CDMA, whatever its
            // transport type.
            return info != null && (info.subtype == TelephonyManager.NETWORK_TYPE_EDGE || info.subtype == TelephonyManager.NETWORK_TYPE_GPRS || info.subtype == TelephonyManager.NETWORK_TYPE_CDMA)
        }

        @JvmStatic
        fun is3G(context: Context): Boolean {
            val connectivity = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager // 获取网络连接管理的对象
            val info = connectivity.activeNetworkInfo
            // True for any active network of type TYPE_MOBILE, whatever its subtype.
            return info != null && info.type == ConnectivityManager.TYPE_MOBILE
        }

        @JvmStatic
        fun isWifiEnabled(context: Context): Boolean {
            val mgrConn = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mgrTel = context
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val info = mgrConn.activeNetworkInfo
            // Either condition is enough: an active network of any type that is CONNECTED, or a
            // telephony network type of UMTS.
            return (info != null && info.state == NetworkInfo.State.CONNECTED
                    || mgrTel.networkType == TelephonyManager.NETWORK_TYPE_UMTS)
        }

        /**
         * Returns "di:" followed by ANDROID_ID, or "" when that id is null, empty or reading it
         * throws.
         */
        fun getAndroidIMEI(context: Context): String {
            var s: String? = ""
            try {
                val resolver = context.contentResolver
                val androidId = Settings.Secure.getString(resolver,
                        Settings.Secure.ANDROID_ID)
                s = if (null == androidId || "" == androidId) {
                    ""
                } else {
                    "di:$androidId"
                }
            } catch (e: Exception) {
            }

            return s ?: ""
        }

        @JvmStatic
        fun getLocalIpAddress(): String {
            var hostIp = ""
            try {
                val nis = NetworkInterface
                        .getNetworkInterfaces()
                var ia: InetAddress? = null
                while (nis.hasMoreElements()) {
                    val ni = nis.nextElement()
                    val ias = ni.inetAddresses
                    while (ias.hasMoreElements()) {
                        ia = ias.nextElement()
                        if (ia!!.isLoopbackAddress) {
                            continue
                        }
                        // Each non-loopback address overwrites the one before, so the last one
                        // enumerated wins, and it may be an IPv6 address.
                        hostIp = ia.hostAddress.toString()
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }

            return hostIp
        }

        var HOST_IP = ""
        /**
         * Cache for getIMEI; it stays "" until a call produces a non-empty id.
         */
        var IMEI = ""

        /**
         * ping "http://www.baidu.com"
         */
        @JvmStatic
        private fun pingNetWork(): Boolean {
            // Returns true only when the connection is opened within TIMEOUT; no request is sent
            // and no response is read.
            var result = false
            var httpUrl: HttpURLConnection? = null
            try {
                httpUrl = URL("http://www.baidu.com")
                        .openConnection() as HttpURLConnection
                httpUrl!!.connectTimeout = TIMEOUT
                httpUrl.connect()
                result = true
            } catch (e: IOException) {
            } finally {
                // Runs on success and on failure, closing any connection that was created.
                httpUrl?.disconnect()
            }
            return result
        }

        fun setProxyType(shareOverLan: Boolean) {
            // Stored in DataStore.publicStore rather than through Preference; getProxyType reads
            // the same key with default false, and initProxy writes false.
            DataStore.publicStore.putBoolean("shareOverLan", shareOverLan)
        }

        fun getProxyType(): Boolean {
            return DataStore.publicStore.getBoolean("shareOverLan", false)
        }

        fun initProxy() {
            setProxyType(false)
        }

        fun setRouteType(routeType: Boolean) {
            var isPass: Boolean by Preference("route_type", true)
            // Assigning the delegated local variable writes the value through Preference under
            // "route_type".
            isPass = routeType
        }

        fun getRouteType(): Boolean {
            // When the key has never been written, true is returned, the same as the delegate
            // default.
            if (Preference.contains("route_type")) {
                val isPass: Boolean by Preference("route_type", true)
                return isPass
            }
            return true
        }

        fun initRouteType() {
            var isPass: Boolean by Preference("route_type", true)
            isPass = true
        }

        fun getCid(context: Context): String {
            return try {
                // Any exception, such as a missing package or absent meta-data bundle, makes the
                // method return "0".
                val appInfo = context.packageManager.getApplicationInfo(
                        context.packageName, PackageManager.GET_META_DATA)
                appInfo.metaData.get("cid").toString()
            } catch (e: Exception) {
                "0"
            }
        }

        fun getVersionName(context: Context): String? {
            // This fallback is returned only when NameNotFoundException is thrown; otherwise the
            // installed versionName is returned as is, null included.
            var versionName: String? = "3.0.2"
            try {
                versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return versionName
        }

        fun getIMEI(context: Context): String {
            // An empty result is not cached as found, so a device with no ANDROID_ID retries the
            // lookup on every call.
            if (TextUtils.isEmpty(IMEI)) {
                IMEI = getAndroidIMEI(context)
            }
            return IMEI
        }

        fun saveInfo(infoBean: InfoBean) {
            // A null email or user is stored as "", while free_days and reward_days are written
            // only when non-null.
            setEmail(infoBean.email)
            setUser(infoBean.user)
            // Converted with toInt() and stored as Int so that getIntPre can read the counts back.
            infoBean.free_days?.let { savePre("free_days", it.toInt()) }
            infoBean.reward_days?.let { savePre("reward_days", it.toInt()) }
        }

        fun getEmail(): String {
            if (Preference.contains("ss_game_email")) {
                val email: String by Preference("ss_game_email", "")
                return email
            }
            return ""
        }

        fun setEmail(email: String?) {
            var saved: String by Preference("ss_game_email", "")
            saved = email ?: ""
        }

        fun getUser(): String {
            if (Preference.contains("ss_game_user")) {
                val user: String by Preference("ss_game_user", "")
                return user
            }
            return ""
        }

        fun setUser(user: String?) {
            var saved: String by Preference("ss_game_user", "")
            saved = user ?: ""
        }

        /**
         * 此方法为获取IP地址的方法
         *
         * @param host 网络地址
         * @return string[]
         */
        fun getIPAddressOfHost(host: Array<String>): Array<String?>? {
            var ipAddress: Array<String?>? = null
            for (d_host in host) {
                try {
                    val address = InetAddress.getAllByName(d_host)
                    if (address != null && address.isNotEmpty()) {
                        ipAddress = arrayOfNulls(address.size)
                        for (i in address.indices) {
                            ipAddress[i] = address[i].hostAddress
                        }
                        return ipAddress
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    try {
                        // Nested so that a failure in crash reporting cannot escape and stop the
                        // loop over the remaining hosts.
                        FirebaseCrashlytics.getInstance().recordException(t)
                    } catch (ignored: Throwable) {
                    }

                }

            }

            return ipAddress
        }

        /**
         * 保存 Preference
         * @param key 键
         * @param value 内容
         */
        fun savePre(key: String, value: String) {
            var saved: String by Preference(key, "")
            saved = value
        }

        /**
         * 读取 Preference
         * @param key 键
         * @return Int
         */
        fun getIntPre(key: String): Int {
            // Gives 0 when the key is absent, the default passed to the delegate.
            val value: Int by Preference(key, 0)
            return value
        }

        /**
         * 保存 Preference
         * @param key 键
         * @param value 内容
         */
        fun savePre(key: String, value: Int) {
            // Separate overloads store String, Int and Boolean values, so a key should be read
            // back with the getter of the type it was saved as.
            var saved: Int by Preference(key, 0)
            saved = value
        }

        /**
         * 读取 Preference
         * @param key 键
         * @param defValue 默认值
         * @return Boolean
         */
        @JvmStatic
        fun getPre(key: String, defValue: Boolean): Boolean {
            val value: Boolean by Preference(key, defValue)
            return value
        }

        /**
         * 保存 Preference
         * @param key 键
         * @param value 内容
         */
        fun savePre(key: String, value: Boolean) {
            // When writing, the false default has no effect; only the assigned value is stored.
            var saved: Boolean by Preference(key, false)
            saved = value
        }

        /**
         * 读取 Preference
         * @param key 键
         * @param default 默认值
         * @return String
         */
        @JvmStatic
        fun getPre(key: String, default: String): String {
            // Falls back to the given default when the key is absent; the one-argument overload
            // below uses "" instead.
            val value: String by Preference(key, default)
            return value
        }

        /**
         * 读取 Preference
         * @param key 键
         * @return String
         */
        @JvmStatic
        fun getPre(key: String): String {
            val value: String by Preference(key, "")
            return value
        }

        /**
         * Joins entries as key=value pairs in the map's iteration order, separated by "&". Only
         * values are URL-encoded, never keys, and an empty map gives "". For example, {"a": "x y",
         * "b": ""} becomes "a=x+y&b=".
         */
        fun mapToString(map: Map<String, String>): String {
            val buffer = StringBuffer()
            if (!map.isEmpty()) {
                for (key in map.keys) {
                    buffer.append(key).append("=")
                    // A null or empty value leaves just "key=" with no encoding attempt.
                    if (TextUtils.isEmpty(map[key])) {
                        buffer.append("&")
                        continue
                    }
                    var param = map[key]
                    try {
                        // UTF-8 form encoding turns spaces into "+" and reserved characters into
                        // %XX escapes; if encoding throws, the raw value is appended.
                        param = URLEncoder.encode(param, "UTF-8")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    buffer.append(param).append("&")
                }
            }
            // Every pair, the last one included, ends with "&", so dropping the final character
            // removes exactly that separator.
            val datas = buffer.toString()
            // 去掉末尾多余的 "&"
            return if (datas.isEmpty()) datas else datas.substring(0, datas.length - 1)
        }
    }
}
