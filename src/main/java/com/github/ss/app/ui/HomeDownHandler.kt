/*
 * Runs on a given Looper and, for message code 99, hides the fragment's progress bar and shows its
 * setup button, whose click starts installing an APK. The install path first finds the file: the
 * fragment's lastApkFile, or a fallback in app storage named after app_name. On Android 8+ it
 * sends the user to the unknown-sources settings if the app cannot yet request installs. Otherwise
 * it launches the system package installer with a content or file URI depending on API level.
 * Failures are reported to Firebase Crashlytics and shown as a toast instead of propagating.
 */
package com.github.ss.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.View

import androidx.core.content.FileProvider

import com.github.ss.app.R

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File

@SuppressLint("HandlerLeak")
class HomeDownHandler(
    private val fragment: HomeFragment,
    looper: Looper
) : Handler(looper) {

    private fun installDownloadedApk(frag: HomeFragment, view: View) {
        try {
            var apk: File? = frag.lastApkFile
            if (apk == null || !apk.exists()) {
                // Fallback directory: the app-specific Documents folder, then the external files
                // root, then internal storage, each tried only when the previous one is null.
                val dir = frag.requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    ?: frag.requireContext().getExternalFilesDir(null)
                    ?: frag.requireContext().filesDir
                // The expected name is the app_name string plus .apk, so an app_name of Demo looks
                // for Demo.apk.
                val name = frag.getString(R.string.app_name) + ".apk"
                apk = File(dir, name)
            }
            if (!apk.exists()) {
                frag.toast(frag.requireActivity(), "安装包不存在，请尝试\"手动下载\"")
                return
            }

            // On API 26+ the app needs the user's install permission. After opening the settings
            // screen the method returns, and installing happens only when the button is tapped
            // again.
            if (Build.VERSION.SDK_INT >= 26 && !frag.requireContext().packageManager.canRequestPackageInstalls()) {
                try {
                    val uri = Uri.parse("package:${frag.requireContext().packageName}")
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    frag.startActivity(intent)
                    frag.toast(frag.requireActivity(), "请开启\"允许安装应用\"，回到 App 后再次点击安装")
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    frag.toast(frag.requireActivity(), "请到\"设置-应用-允许安装未知应用\"开启权限")
                }
                return
            }

            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Build.VERSION.SDK_INT >= 24) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority is the package name itself, so it must match the authority of a
                // FileProvider declared in the manifest.
                val uri = FileProvider.getUriForFile(
                    frag.requireContext(),
                    frag.requireContext().packageName,
                    apk
                )
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
            }
            frag.startActivity(intent)
        } catch (e: Exception) {
            frag.toast(frag.requireActivity(), "貌似安装失败，请手动更新")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Exceptions from the view updates are caught here, so a bad message does not crash the looper
     * thread.
     */
    override fun handleMessage(msg: Message) {
        try {
            super.handleMessage(msg)
            when (msg.what) {
                99 -> {
                    fragment.prograss_bar1.visibility = View.GONE
                    fragment.bt_setup.visibility = View.VISIBLE
                    // The listener is set again on every code-99 message, replacing any earlier
                    // one. The clicked view is passed along but not read by the install code.
                    fragment.bt_setup.setOnClickListener {
                        installDownloadedApk(fragment, it)
                    }
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            fragment.toast(fragment.requireContext(), "安装失败")
        }
    }
}
