/*
 * Shows a web page under a toolbar and links it to the app. The page URL comes from the fragment
 * arguments, and a WebView is built in code and added to the layout. A JavaScript object named
 * android lets page scripts copy text, share text or open links. The WebView client hands
 * payment-app schemes to outside apps and catches the aggregate_return callback, which starts an
 * order check: a progress dialog, a query two seconds later through RetrofitManager, then either
 * leaving the page or a retry dialog. The shared handler and the last progress dialog are cleared
 * in onDestroyView, so a pending delayed query is dropped with the view.
 */
package com.github.ss.app.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.github.ss.app.R
import com.github.ss.app.base.BaseFragment
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.utils.Preference
import com.github.ss.app.utils.TTUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WebFragment : BaseFragment() {

    private lateinit var tv_header_title: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var web_layout: ViewGroup

    private var mTitle: String? = null
    // kept in the arguments, so that a fragment restored after a recreation has it too
    private val mUrl: String? get() = arguments?.getString("url")
    /**
     * Bound to the main looper, so delayed queries run on the UI thread. One shared instance lets
     * onDestroyView remove every pending callback at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds only the newest dialog, because each checkOrderStatus call overwrites it.
     * onDestroyView can therefore dismiss just the latest one.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Persisted through Preference under the key cannext, and reads false when nothing has been
     * stored.
     */
    var cannext : Boolean by Preference("cannext", false)

    companion object {
        // Only the url is put in the arguments. The title read in initView must be added to the
        // arguments separately, otherwise the header shows the fallback text.
        fun getInstance(url: String): WebFragment {
            val fragment = WebFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            bundle.putString("url", url)
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_web
    
    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        // The views are looked up here rather than in a constructor because requireView throws
        // until the fragment's view exists.
        tv_header_title = requireView().findViewById(R.id.tv_header_title)
        toolbar = requireView().findViewById(R.id.toolbar)
        web_layout = requireView().findViewById(R.id.web_layout)
        
        mTitle = arguments?.getString("title")
        tv_header_title.text = mTitle ?: "标题"
        
        toolbar.setNavigationOnClickListener { leavePage() }

        val webView = WebView(requireContext())
        web_layout.addView(webView)
        
        // The layout params are non-null at this point only because addView has already given the
        // WebView default params from web_layout.
        webView.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        webView.settings.apply {
            // An HTTPS page cannot load plain HTTP resources, and a textZoom of 100 keeps the page
            // from scaling with the system font size.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            textZoom = 100
            domStorageEnabled = true
            javaScriptEnabled = true
            blockNetworkImage = false
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
        }

        // Scripts reach this object as window.android, and only its @JavascriptInterface methods
        // can be called. Those calls arrive off the UI thread, which is why each method posts its
        // work with runOnUiThread.
        webView.addJavascriptInterface(SSgameJS(requireContext(), this), "android")
        webView.webViewClient = SSgameWebViewClient()
        
        if ("联系我们" == mTitle) {
            mUrl?.let { url ->
                val params = contactParams()
                val url_params = TTUtil.mapToString(params)
                val suffix = if (url.contains("?")) "&" else "?"
                val ws = url + suffix + url_params
                webView.loadUrl(ws)
            } ?: return
        } else {
            webView.loadUrl(mUrl!!)
        }
    }

    private fun checkOrderStatus(orderSn: String) {
        // 显示加载提示
        val progressDialog = ProgressDialog.show(requireContext(), "提示", "正在确认支付结果...", true)
        this.progressDialog = progressDialog
        
        // 延迟2秒查询订单状态
        handler.postDelayed({
            // The dialog from this attempt is passed on, so the response closes that dialog even
            // if a later attempt has replaced the field.
            queryOrderStatus(orderSn, progressDialog)
        }, 2000)
    }

    private fun queryOrderStatus(orderSn: String, progressDialog: ProgressDialog) {
        val params = hashMapOf<String, String>()
        params["order_sn"] = orderSn

        // The request runs on the io scheduler and the result comes back on the main thread,
        // because the handlers touch dialogs. The subscription is added to requests.
        RetrofitManager.getService().getOrderStatus(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    handleOrderStatusResponse(progressDialog, orderSn, response)
                },
                { throwable ->
                    handleOrderStatusError(progressDialog, orderSn, throwable)
                }
            ).let(requests::add)
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        progressDialog?.dismiss()
        super.onDestroyView()
    }

    private fun handleOrderStatusResponse(progressDialog: ProgressDialog, orderSn: String, response: String) {
        progressDialog.dismiss()
        try {
            val orderStatus = Gson().fromJson(response, OrderStatusBean::class.java)
            // paid is compared with true, so both null and false lead to the retry dialog.
            // Malformed JSON, or any other exception here, also leads to the retry dialog.
            if (orderStatus.paid == true) {
                toast(requireContext(), "支付成功")
                leavePage()
            } else {
                showRetryDialog(orderSn)
            }
        } catch (e: Exception) {
            showRetryDialog(orderSn)
        }
    }

    private fun handleOrderStatusError(progressDialog: ProgressDialog, orderSn: String, throwable: Throwable) {
        progressDialog.dismiss()
        showRetryDialog(orderSn)
    }

    private fun contactParams(): HashMap<String, String> {
        val params = hashMapOf<String, String>()
        // The id key is added only when getIntPre succeeds. On failure the exception goes to
        // Crashlytics and the other keys are still sent. A null version name becomes an empty
        // string.
        params["imei"] = TTUtil.getAndroidIMEI(requireContext())
        try {
            params["id"] = TTUtil.getIntPre("server_id").toString()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        params["user"] = TTUtil.getUser()
        params["v"] = TTUtil.getVersionName(requireContext()) ?: ""
        params["cid"] = TTUtil.getCid(requireContext())
        return params
    }

    private fun leavePage() {
        val activity = requireActivity()
        // Inside MainActivity the user is sent back to home instead of closing the only activity.
        // Any other host activity is finished.
        if (activity is MainActivity) {
            activity.toHome()
        } else {
            activity.finish()
        }
    }

    private fun showRetryDialog(orderSn: String) {
        // A retry starts the whole cycle again, with a new dialog and another two-second delay,
        // and there is no limit on retries. Cancel leaves the page.
        AlertDialog.Builder(requireContext())
            .setTitle("提示")
            .setMessage("支付结果确认中，是否继续等待？")
            .setPositiveButton("重新查询") { _, _ ->
                checkOrderStatus(orderSn)
            }
            .setNegativeButton("取消") { _, _ ->
                leavePage()
            }
            .show()
    }

    inner class SSgameJS(private var mContext: Context?, fragment: WebFragment) {
        private var mWebFragment: WebFragment? = fragment

        @JavascriptInterface
        fun copyTest(str: String) {
            mWebFragment?.activity?.runOnUiThread {
                val cmb = mContext?.let { ContextCompat.getSystemService(it, ClipboardManager::class.java) }
                // The clip is stored with a null label and holds only the plain text.
                val clipdata = ClipData.newPlainText(null, str)
                cmb?.setPrimaryClip(clipdata)
                toast(requireContext(), "复制成功！")
            }
        }

        @JavascriptInterface
        fun shareLink(str: String) {
            mWebFragment?.activity?.runOnUiThread {
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_TEXT, str)
                    intent.type = "text/plain"
                    // The send intent is wrapped in a chooser, so the user picks the target app. A
                    // failure to start it is printed and ignored.
                    val intent2 = Intent.createChooser(intent, "分享到")
                    mWebFragment?.startActivity(intent2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JavascriptInterface
        fun toJump(str: String) {
            mWebFragment?.activity?.runOnUiThread {
                try {
                    // BROWSABLE limits the targets to activities that accept links. A bad URI or a
                    // missing handler is swallowed without any notice.
                    val action = Intent("android.intent.action.VIEW")
                    action.addCategory(Intent.CATEGORY_BROWSABLE)
                    action.data = Uri.parse(str)
                    startActivity(action)
                } catch (e: Exception) {
                }
            }
        }
    }

    inner class SSgameWebViewClient : WebViewClient() {
        /**
         * Returning true stops the WebView from loading the URL. For example,
         * .../aggregate_return?order_no=123 starts checkOrderStatus("123"). The match looks
         * anywhere in the URL, and a callback without order_no only shows a toast but is still
         * blocked.
         */
        override fun shouldOverrideUrlLoading(webView: WebView?, str: String?): Boolean {
            // 检查是否是支付完成后的回调
            if (str?.contains("aggregate_return") == true) {
                val uri = Uri.parse(str)
                val orderNo = uri.getQueryParameter("order_no")
                if (!orderNo.isNullOrEmpty()) {
                    checkOrderStatus(orderNo)
                    return true
                }
                toast(requireContext(), "无法获取订单号")
                return true
            }

            // Payment schemes open outside apps, and http(s) falls through to the default handling
            // so the WebView loads the page. Every other scheme is blocked without any notice.
            return when {
                str?.startsWith("weixin://") == true || str?.startsWith("wechat") == true -> {
                    toPay(str)
                    true
                }
                str?.startsWith("alipay") == true || str?.startsWith("alipays:") == true -> {
                    toPay(str)
                    true
                }
                str?.startsWith("mqqapi:") == true || str?.startsWith("mqqpay:") == true -> {
                    toPay(str)
                    true
                }
                str?.startsWith("http") == true || str?.startsWith("https") == true -> {
                    super.shouldOverrideUrlLoading(webView, str)
                }
                else -> true
            }
        }

        /**
         * Returns false when no app can take the intent, for example when the payment app is not
         * installed. The when branches return true either way, so the WebView never loads these
         * schemes itself.
         */
        private fun toPay(str: String?): Boolean {
            return try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(str)
                startActivity(intent)
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
