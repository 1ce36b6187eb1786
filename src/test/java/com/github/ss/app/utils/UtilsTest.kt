package com.github.ss.app.utils

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.dialog.LoadingDialog
import com.github.ss.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()

    @Test
    fun appDialogShowsOnlyButtonsWithTextAndHandsOnTheTrimmedInput() {
        var input: String? = null
        var negative = 0
        var dismissed = 0
        var cancelled = 0
        val dialog = AppDialog.build(activity).title("T").input("hint", "pre")
            .positive("OK") { _, text -> input = text }
            .negative("No") { negative++ }
            .onDismiss { dismissed++ }
            .onCancel { cancelled++ }
            .show()
        fun view(id: Int) = dialog.findViewById<View>(id)

        assertEquals(View.GONE, view(R.id.app_dialog_message).visibility)
        assertEquals(View.GONE, view(R.id.app_dialog_btn_neutral).visibility)
        assertEquals(View.VISIBLE, view(R.id.app_dialog_btn_gap).visibility)
        assertEquals(View.GONE, view(R.id.app_dialog_btn_gap_neutral).visibility)
        assertEquals("pre", (view(R.id.app_dialog_input) as EditText).text.toString())

        (view(R.id.app_dialog_input) as EditText).setText("  code 1 ")
        view(R.id.app_dialog_btn_positive).performClick()
        assertEquals("code 1", input)
        assertTrue(dialog.isShowing)
        assertEquals(AppDialog.getInput(dialog), view(R.id.app_dialog_input))

        view(R.id.app_dialog_btn_negative).performClick()
        assertEquals(1, negative)
        assertFalse(dialog.isShowing)
        ShadowLooper.idleMainLooper()
        assertEquals(1, dismissed)

        val other = AppDialog.build(activity).neutral("Later").onCancel { cancelled++ }.show()
        assertEquals(View.GONE, other.findViewById<View>(R.id.app_dialog_btn_gap_neutral).visibility)
        other.cancel()
        ShadowLooper.idleMainLooper()
        assertEquals(1, cancelled)
        val none = AppDialog.build(activity).message("m").show()
        assertEquals(View.GONE, none.findViewById<View>(R.id.app_dialog_btn_row).visibility)
        assertEquals("m", none.findViewById<TextView>(R.id.app_dialog_message).text.toString())
    }

    @Test
    fun loadingDialogCannotBeCancelled() {
        val dialog = LoadingDialog(activity)
        dialog.show()
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertTrue(shadowOf(dialog as Dialog).isCancelable.not())
    }

    @Test
    fun networkChecksReadTheActiveNetwork() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        assertFalse(TTUtil.isNetworkAvailable(context))

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertTrue(TTUtil.isNetworkAvailable(context))
        assertTrue(TTUtil.isWifi(context))
        assertFalse(TTUtil.is3G(context))

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED))
        assertTrue(TTUtil.is3G(context))
        assertTrue(TTUtil.is2G(context))
        assertFalse(TTUtil.isWifi(context))
    }

    @Test
    fun deviceIdIsTheAndroidIdWithItsPrefix() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "")
        assertEquals("", TTUtil.getAndroidIMEI(context))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("di:a1b2", TTUtil.getAndroidIMEI(context))
    }

    @Test
    fun preferencesKeepEachTypeAndAppInfo() {
        assertFalse(Preference.contains("k"))
        assertEquals("d", TTUtil.getPre("k", "d"))
        TTUtil.savePre("k", "v")
        TTUtil.savePre("n", 3)
        TTUtil.savePre("b", true)
        assertTrue(Preference.contains("k"))
        assertEquals("v", TTUtil.getPre("k"))
        assertEquals(3, TTUtil.getIntPre("n"))
        assertTrue(TTUtil.getPre("b", false))
        assertEquals("", TTUtil.getEmail())
        TTUtil.setEmail(null)
        assertEquals("", TTUtil.getEmail())

        assertTrue(TTUtil.getRouteType())
        TTUtil.setRouteType(false)
        assertFalse(TTUtil.getRouteType())
        TTUtil.setProxyType(true)
        assertTrue(TTUtil.getProxyType())
        TTUtil.initProxy()
        assertFalse(TTUtil.getProxyType())

        assertEquals("3.0.2", TTUtil.getVersionName(context))
        assertEquals("0", TTUtil.getCid(context))
    }

    @Test
    fun mapToStringEncodesValuesAndKeepsEmptyKeys() {
        assertEquals("a=x+y&b=&c=%E4%B8%AD", TTUtil.mapToString(linkedMapOf("a" to "x y", "b" to "", "c" to "中")))
        assertEquals("", TTUtil.mapToString(emptyMap()))
    }

    @Test
    fun desRoundTripsAndAesDecrypts() {
        val secret = DESCrypt.encrypt("账号 u1", "12345678")
        assertEquals("账号 u1", DESCrypt.decrypt(secret, "12345678"))
        try {
            DESCrypt.decrypt(secret, "87654321")
            throw AssertionError("a wrong key decrypted")
        } catch (expected: BadPaddingException) {
        }

        val key = "0123456789abcdef"
        val iv = "fedcba9876543210"
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        val encrypted = java.util.Base64.getEncoder().encodeToString(cipher.doFinal("链接".toByteArray()))
        assertEquals("链接", DESCrypt.decryptAES(encrypted, key, iv))
    }
}
