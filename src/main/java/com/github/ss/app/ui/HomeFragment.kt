/*
 * Drives the connection from the Home tab. Connecting asks for VPN consent, then calls getServer;
 * a reply with ret 1 saves the server fields, fills DataStore and starts Core together with
 * PingService. connected is a cached copy of PingStarterReceiver's answer, re-read whenever the
 * tab becomes visible. Server choice and consent return through onActivityResult. The update offer
 * downloads on a worker thread and reports back through handler.
 */
package com.github.ss.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.dialog.LoadingDialog
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore
import com.github.ss.app.R
import com.github.ss.app.base.BaseFragment
import com.github.ss.app.bean.ServerInfoBean
import com.github.ss.app.bean.ShareLinkBean
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.utils.AppDialog
import com.github.ss.app.utils.Preference
import com.github.ss.app.utils.TTUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Home tab: connect and disconnect, server choice, share, contact and the app update.
 */
class HomeFragment : BaseFragment() {
    lateinit var prograss_bar1: ProgressBar
    lateinit var bt_setup: Button
    private lateinit var tv_status: TextView
    private lateinit var tv_location: TextView
    private lateinit var bt_connect: Button
    private lateinit var handler: HomeDownHandler
    private var mLoadingDialog: LoadingDialog? = null
    /**
     * Set straight away by startVpn and disconnect, then corrected by refreshState.
     */
    private var connected = false
    /**
     * Assigned just before message 99 is sent, so the file is already here when that message is
     * handled.
     */
    var lastApkFile: File? = null

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun initView() {
        val view = requireView()
        prograss_bar1 = view.findViewById(R.id.prograss_bar1)
        bt_setup = view.findViewById(R.id.bt_setup)
        tv_status = view.findViewById(R.id.tv_status)
        tv_location = view.findViewById(R.id.tv_location)
        bt_connect = view.findViewById(R.id.bt_connect)
        mLoadingDialog = LoadingDialog(requireContext())
        // Bound to the main looper so work posted from the download thread runs on the UI thread.
        handler = HomeDownHandler(this, Looper.getMainLooper())
        bt_connect.setOnClickListener {
            if (connected) disconnect() else askVpnConsent()
        }
        view.findViewById<View>(R.id.bt_server).setOnClickListener {
            val intent = Intent(requireContext(), ServerListActivity::class.java)
            // The current choice goes along; the new one comes back through onActivityResult as
            // REQUEST_SERVER.
            intent.putExtra("server_id", TTUtil.getIntPre("server_id"))
            startActivityForResult(intent, REQUEST_SERVER)
        }
        view.findViewById<View>(R.id.bt_share).setOnClickListener { getShareLink() }
        view.findViewById<View>(R.id.bt_contact).setOnClickListener {
            val intent = Intent(requireContext(), WebActivity::class.java)
            intent.putExtra("title", "联系我们")
            // The CONTACT_URL_KEY setting overrides the contact_url resource.
            intent.putExtra("url", TTUtil.getPre(CONTACT_URL_KEY, getString(R.string.contact_url)))
            startActivity(intent)
        }
        refreshState()
    }

    override fun onResume() {
        super.onResume()
        refreshState()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // MainActivity switches tabs with hide and show, which does not call onResume, so becoming
        // visible again is caught here.
        super.onHiddenChanged(hidden)
        if (!hidden) refreshState()
    }

    /** The core's service may have been started or stopped while Home was not shown. */
    private fun refreshState() {
        connected = PingStarterReceiver().isVpnServiceRunning(requireContext())
        showState()
    }

    private fun showState() {
        tv_status.text = if (connected) "已连接" else "未连接"
        bt_connect.text = if (connected) "断开" else "连接"
    }

    /**
     * Same four keys that SplashActivity and MainActivity send; a missing version name becomes an
     * empty string.
     */
    private fun baseParams(): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["imei"] = TTUtil.getIMEI(requireContext())
        params["user"] = TTUtil.getUser()
        params["v"] = TTUtil.getVersionName(requireContext()) ?: ""
        params["cid"] = TTUtil.getCid(requireContext())
        return params
    }

    /** The system's VPN consent comes first; connect() runs once it is given. */
    private fun askVpnConsent() {
        // prepare returns null when consent is already held, so connect runs at once; otherwise
        // the consent screen's answer arrives as REQUEST_VPN.
        val consent = VpnService.prepare(requireContext())
        if (consent != null) startActivityForResult(consent, REQUEST_VPN) else connect()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused consent or a cancelled server list ends here with nothing changed.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_VPN -> connect()
            REQUEST_SERVER -> {
                // A result without the id extra is stored as 0. While connected, connect runs
                // again so the new server takes effect.
                TTUtil.savePre("server_id", data?.getIntExtra("id", 0) ?: 0)
                if (connected) connect()
            }
        }
    }

    private fun connect() {
        mLoadingDialog?.show()
        val params = baseParams()
        // The id is sent only once a choice has been saved: after choosing server 7, params gets
        // id = "7"; before that the key is left out.
        if (Preference.contains("server_id")) params["id"] = TTUtil.getIntPre("server_id").toString()
        RetrofitManager.getService().getServer(params)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mLoadingDialog?.dismiss()
                val bean = Gson().fromJson(it, ServerInfoBean::class.java)
                // A ret other than 1 or 0 only closes the dialog.
                when (bean.ret) {
                    1 -> startVpn(bean)
                    0 -> toast(requireContext(), bean.msg)
                }
            }, {
                mLoadingDialog?.dismiss()
                toast(requireContext(), "服务器忙，请稍后")
            }).let(requests::add)
    }

    private fun startVpn(bean: ServerInfoBean) {
        TTUtil.savePre("link", bean.link)
        TTUtil.savePre("service_id", bean.service_id)
        TTUtil.savePre("ping", bean.ping)
        // DataStore is filled before Core.startService is called.
        DataStore.link = bean.link
        DataStore.bypassChina = TTUtil.getRouteType()
        Core.startService()
        val intent = Intent(requireContext(), PingService::class.java)
        intent.putExtra("link", bean.link)
        intent.putExtra("ping", bean.ping)
        requireContext().startService(intent)
        // Set as soon as the start is requested, not when the service reports in; the next
        // refreshState replaces it with the real state.
        connected = true
        tv_location.text = bean.location
        showState()
    }

    private fun disconnect() {
        Core.stopService()
        requireContext().stopService(Intent(requireContext(), PingService::class.java))
        connected = false
        showState()
    }

    private fun getShareLink() {
        RetrofitManager.getService().getShareLink(baseParams())
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val bean = Gson().fromJson(it, ShareLinkBean::class.java)
                when (bean.ret) {
                    // Null fields become empty strings, so a reply with only a link gives an empty
                    // first line, the link and an empty invite code.
                    1 -> showShare("${bean.promo_text ?: ""}\n${bean.link ?: ""}\n邀请码：${bean.invite_code ?: ""}")
                    0 -> toast(requireContext(), bean.msg ?: "")
                }
            }, {
                toast(requireContext(), "服务器忙，请稍后")
            }).let(requests::add)
    }

    private fun showShare(text: String) {
        AppDialog.build(requireContext())
            .title("分享给好友")
            .message(text)
            .positive("分享") { dialog, _ ->
                dialog.dismiss()
                val send = Intent(Intent.ACTION_SEND)
                send.type = "text/plain"
                send.putExtra(Intent.EXTRA_TEXT, text)
                startActivity(Intent.createChooser(send, "分享到"))
            }
            .negative("复制") {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
                toast(requireContext(), "已复制到剪贴板")
            }
            .show()
    }

    /**
     * Offers the new version: "立即更新" downloads it here, "手动下载" opens homeUrl in a browser.
     */
    fun startUpdate(url: String?, homeUrl: String?, dlMsg: String?) {
        AppDialog.build(requireContext())
            .title("发现新版本")
            .message(dlMsg)
            .positive("立即更新") { dialog, _ ->
                dialog.dismiss()
                download(url)
            }
            .negative("手动下载") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(homeUrl)))
            }
            .show()
    }

    /** Downloads off the main thread to "<app_name>.apk", then sends message 99 to the handler. */
    private fun download(url: String?) {
        // Taken on the main thread before the worker starts, so the failure path does not need the
        // fragment to still be attached.
        val context = requireContext()
        // getExternalFilesDir gives null when external storage is unavailable, so the chain ends
        // at internal storage.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            ?: context.getExternalFilesDir(null) ?: context.filesDir
        // Same file name every time, so a new download overwrites the previous one.
        val apk = File(dir, getString(R.string.app_name) + ".apk")
        prograss_bar1.progress = 0
        prograss_bar1.visibility = View.VISIBLE
        Thread {
            try {
                // A null url becomes an empty string, which OkHttp rejects, so it lands in the
                // catch like any failed download.
                val request = Request.Builder().url(url ?: "").build()
                // A non-2xx status becomes an IOException and is handled like a network error.
                OkHttpClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body!!
                    // contentLength is -1 when the size is unknown, and the bar then stays at 0.
                    val total = body.contentLength()
                    body.byteStream().use { input ->
                        apk.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var done = 0L
                            while (true) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                output.write(buffer, 0, count)
                                done += count
                                // Computed in Long so large files cannot overflow: 2,500,000 of
                                // 10,000,000 bytes gives 25.
                                if (total > 0) prograss_bar1.progress = (done * 100 / total).toInt()
                            }
                        }
                    }
                }
                lastApkFile = apk
                handler.sendEmptyMessage(99)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                // Posted to the main-looper handler because it touches a view and shows a toast.
                handler.post {
                    prograss_bar1.visibility = View.GONE
                    toast(context, "下载失败，请尝试\"手动下载\"")
                }
            }
        }.start()
    }

    companion object {
        const val CONTACT_URL_KEY = "contact_url"
        /**
         * Request codes that separate the two results handled in onActivityResult.
         */
        private const val REQUEST_VPN = 1
        private const val REQUEST_SERVER = 2
    }
}
