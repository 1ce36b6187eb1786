/*
 * Runs the account page: initView binds the views, fills them from stored TTUtil values, then asks
 * the server for user info and share stats and writes the replies into those views. Every server
 * call follows the same path: a parameter map built from TTUtil values, a Retrofit call subscribed
 * on the io scheduler with results delivered on the main thread, then Gson parsing of the raw
 * reply into a bean whose ret code picks the branch. Dialogs collect input for binding an email,
 * switching account and unbinding the device. Login and unlock refresh the page by calling
 * getUserInfo again after a ret 1 reply. One shared instance is handed out through the companion
 * object.
 */
package com.github.ss.app.ui

import android.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.github.shadowsocks.Core
import com.github.ss.app.R
import com.github.ss.app.base.BaseFragment
import com.github.ss.app.bean.InfoBean
import com.github.ss.app.bean.LoginBean
import com.github.ss.app.bean.RepInfoBean
import com.github.ss.app.bean.ShareStatsBean
import com.github.ss.app.bean.UnlockBean
import com.github.ss.app.bean.UserInfoBean
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.utils.TTUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.HashMap

class MeFragment : BaseFragment() {

    private lateinit var sw_fq: Switch
    private lateinit var me_ver: TextView
    /**
     * Holds the address typed in the email dialog; bindEmail sends it, sending an empty string
     * when it is null, and shows it after a ret 1 reply.
     */
    var email: String? = null
    private lateinit var rl_email: View
    private lateinit var tv_tx: TextView
    private lateinit var tv_account: TextView
    private lateinit var vip_level: TextView
    private lateinit var rl_change_acc: View
    private lateinit var rl_unlock: View
    private lateinit var tv_date: TextView
    private lateinit var tv_lim: TextView
    private lateinit var tv_share_stats: TextView
    /**
     * Set before the update request and cleared on every exit path (reply, error, or an exception
     * while building the request), so repeated taps on the version label start only one request at
     * a time.
     */
    private var isCheckingUpdate = false

    /**
     * Sends imei, user and email; ret 1 updates the email label, and the server message is shown
     * for any parsed reply, so failures are explained too.
     */
    private fun bindEmail() {
        try {
            val params = HashMap<String, String>()
            params["imei"] = TTUtil.getIMEI(requireActivity())
            params["user"] = TTUtil.getUser()
            params["email"] = email ?: ""

            // The network work runs on io, and observeOn(mainThread) lets the callbacks below
            // write to views directly.
            RetrofitManager.getService().bindEmail(params)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val bean = Gson().fromJson(it, RepInfoBean::class.java)
                        if (bean != null) {
                            if (bean.ret == 1) {
                                tv_tx.text = "邮箱:" + filter(email, "(用于找回账号)")
                            }
                            activity?.toast(bean.msg)
                        }
                    }, {
                        // Also reached when the success lambda throws, since RxJava routes such
                        // exceptions to the error handler.
                        activity?.toast("服务器忙，请稍后")
                    })
        } catch (e: Exception) {
            // Only exceptions raised while building the request land here, for example
            // requireActivity on a detached fragment; reply failures go to the error lambda.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * 手动检查更新
     */
    private fun checkUpdate() {
        if (isCheckingUpdate) return
        isCheckingUpdate = true
        requireActivity().toast("正在检查更新...")
        try {
            val params = HashMap<String, String>()
            params["imei"] = TTUtil.getIMEI(requireActivity())
            params["user"] = TTUtil.getUser()
            // A null version name is sent as an empty string.
            params["v"] = TTUtil.getVersionName(requireContext()) ?: ""
            params["cid"] = TTUtil.getCid(requireActivity())

            RetrofitManager.getService().getInfo(params)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Cleared before parsing, so a parse failure below cannot leave the guard
                        // stuck and block later checks.
                        isCheckingUpdate = false
                        try {
                            val info = Gson().fromJson(it, InfoBean::class.java)
                            // The parsed info is stored before ret is examined, so it is saved
                            // even when no update exists.
                            TTUtil.saveInfo(info)
                            // ret 1 means an update is available. The update itself is run by the
                            // HomeFragment tagged "home"; if that fragment is not added, the user
                            // is told to upgrade from the home page instead.
                            if (info.ret == 1) {
                                val homeFragment = activity?.supportFragmentManager
                                        ?.findFragmentByTag("home") as? HomeFragment
                                if (homeFragment != null && homeFragment.isAdded) {
                                    homeFragment.startUpdate(info.url, info.homeUrl, info.dlMsg)
                                } else {
                                    activity?.toast("发现新版本，请到首页进行升级")
                                }
                            } else {
                                activity?.toast("当前已是最新版本")
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            activity?.toast("检查更新失败，请稍后重试")
                        }
                    }, {
                        isCheckingUpdate = false
                        activity?.toast("服务器忙，请稍后")
                        FirebaseCrashlytics.getInstance().recordException(it)
                    })
        } catch (e: Exception) {
            isCheckingUpdate = false
            FirebaseCrashlytics.getInstance().recordException(e)
            activity?.toast("检查更新失败，请稍后重试")
        }
    }



    private fun filter(str: String?, def: String): String {
        if (TextUtils.isEmpty(str) || str == "null") {
            return def
        }
        return str!!
    }

    /**
     * Matches on the trimmed value: " 1 " maps to SVIP, "0" to trial VIP, and null, blank or
     * "null" to unknown. Any other value is returned as given, untrimmed, so " 2 " stays " 2 ".
     */
    private fun formatVipLevel(vipLevel: String?): String {
        return when (vipLevel?.trim()) {
            "0" -> "体验VIP"
            "1" -> "SVIP"
            null, "", "null" -> "未知"
            else -> vipLevel!!
        }
    }

    /**
     * A ret 1 reply shows invite, activation and reward-day counts; any other ret, a null bean or
     * a request error shows all zeros, so the label never keeps an earlier account's numbers. An
     * exception while building the request is dropped and leaves the label unchanged.
     */
    private fun getShareStats() {
        try {
            val params = HashMap<String, String>()
            params["imei"] = TTUtil.getIMEI(requireActivity())
            params["user"] = TTUtil.getUser()

            RetrofitManager.getService().getShareStats(params)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val bean = Gson().fromJson(it, ShareStatsBean::class.java)
                        if (bean != null && bean.ret == 1) {
                            val invite = bean.invite_count
                            val active = bean.active_count
                            val rewardDays = bean.reward_days_total
                            tv_share_stats.text = "邀请${invite}人，激活${active}人，奖励${rewardDays}天"
                        } else {
                            tv_share_stats.text = "邀请0人，激活0人，奖励0天"
                        }
                    }, {
                        tv_share_stats.text = "邀请0人，激活0人，奖励0天"
                    })
        } catch (e: Exception) {
        }
    }

    /**
     * ret 2 fills every field, including email and account; ret 1 updates date, limit, identity
     * and the stored user but leaves the email and account labels as they are; ret 0 shows the
     * server message; other values change nothing.
     */
    private fun getUserInfo() {
        try {
            val params = HashMap<String, String>()
            params["imei"] = TTUtil.getIMEI(requireActivity())
            params["user"] = TTUtil.getUser()
            params["v"] = TTUtil.getVersionName(requireActivity()) ?: ""
            params["cid"] = TTUtil.getCid(requireActivity())

            RetrofitManager.getService().getUserInfo(params)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val bean = Gson().fromJson(it, UserInfoBean::class.java)
                        // The ?. calls cover a null bean, which Gson returns for empty input.
                        if (bean?.ret == 2) {
                            tv_tx.text = "邮箱: " + filter(bean.email, "(用于找回账号)")
                            tv_account.text = bean.user
                            tv_date.text = bean.time
                            tv_lim.text = bean.data
                            // Stores the user from the reply, so every later request in this class
                            // sends that user.
                            TTUtil.setUser(bean.user)
                            // The server-supplied level name wins; only when it is null is the raw
                            // level mapped through formatVipLevel.
                            vip_level.text = "身份:${bean.vip_level_name ?: formatVipLevel(bean.vip_level)}"
                        } else if (bean?.ret == 1) {
                            tv_date.text = bean.time
                            tv_lim.text = bean.data
                            TTUtil.setUser(bean.user)
                            vip_level.text = "身份:${bean.vip_level_name ?: formatVipLevel(bean.vip_level)}"
                        } else if (bean?.ret == 0) {
                            activity?.toast(bean.msg!!)
                        }
                    }, {
                        activity?.toast("服务器忙，请稍后")
                        // Unlike the other calls, this error path only prints the stack trace and
                        // does not report to Crashlytics.
                        it.printStackTrace()
                    })
        } catch (e: Exception) {
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_me
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
     * string when none exists or enumeration throws SocketException.
     */
    fun getLocalIpAddress(): String {
        try {
            val networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in networkInterfaces) {
                val inetAddresses = Collections.list(networkInterface.inetAddresses)
                for (inetAddress in inetAddresses) {
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (e: SocketException) {
        }

        return ""
    }

    /**
     * Binds every lateinit view before the two requests at the end, because their callbacks write
     * to these fields. Account and email are first shown from stored values so the page is filled
     * before any reply arrives.
     */
    override fun initView() {
        val view = requireView()
        sw_fq = view.findViewById(R.id.sw_fq)
        me_ver = view.findViewById(R.id.me_ver)
        tv_account = view.findViewById(R.id.tv_account)
        tv_tx = view.findViewById(R.id.tv_tx)
        rl_email = view.findViewById(R.id.rl_email)
        vip_level = view.findViewById(R.id.vip_level)
        rl_change_acc = view.findViewById(R.id.rl_change_acc)
        rl_unlock = view.findViewById(R.id.rl_unlock)
        tv_date = view.findViewById(R.id.tv_date)
        tv_lim = view.findViewById(R.id.tv_lim)
        tv_share_stats = view.findViewById(R.id.tv_share_stats)
        // The checked state is set before the change listener is attached, so restoring the stored
        // route type neither saves it again nor shows the toast.
        sw_fq.isChecked = TTUtil.getRouteType()
        me_ver.text = "当前版本：" + TTUtil.getVersionName(requireContext())
        me_ver.setOnClickListener {
            checkUpdate()
        }
        tv_account.text = TTUtil.getUser()
        // Shows the bind-email prompt when the stored email is empty or the text "null", and the
        // stored address otherwise.
        if (TextUtils.isEmpty(TTUtil.getEmail()) || TTUtil.getEmail() == "null") {
            tv_tx.text = "绑定邮箱"
        } else {
            tv_tx.text = "邮箱: " + TTUtil.getEmail()
        }
        rl_email.setOnClickListener {
            showEmailDialog()
        }
        // Each toggle is saved at once and followed by the filter_msg notice.
        sw_fq.setOnCheckedChangeListener { buttonView, isChecked ->
            TTUtil.setRouteType(isChecked)
            requireActivity().toast(getString(R.string.filter_msg))
        }
        rl_change_acc.setOnClickListener {
            showLogin()
        }
        rl_unlock.setOnClickListener {
            showUnlock()
        }
        getUserInfo()
        getShareStats()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Runs only when the fragment becomes visible. Fields are blanked first so the previous
        // account's data is not shown while the new request is pending; the account shows the
        // stored one, since a ret 1 answer leaves it untouched.
        if (!hidden) {
            val view = requireView()
            view.findViewById<TextView>(R.id.tv_account).text = TTUtil.getUser()
            view.findViewById<TextView>(R.id.tv_date).text = ""
            view.findViewById<TextView>(R.id.tv_lim).text = ""
            view.findViewById<TextView>(R.id.vip_level).text = ""
            getUserInfo()
            getShareStats()
        }
        super.onHiddenChanged(hidden)
    }

    private fun showEmailDialog() {
        // The dialog layout is inflated with the application context and shows the current user
        // above the email field.
        val dialogView = View.inflate(requireActivity().application, R.layout.activity_dialog, null)
        val user: TextView = dialogView.findViewById(R.id.tv_user)
        user.text = TTUtil.getUser()
        val dialog = AlertDialog.Builder(requireActivity())
                .setView(dialogView)
                .setTitle("绑定邮箱(用于找回账号)")
                .setPositiveButton("确定") { dialog, which ->
                    email = dialogView.findViewById<EditText>(R.id.et_email).text.toString()
                    // An empty address shows a prompt and skips the request; the dialog still
                    // closes, since AlertDialog buttons dismiss it after the click.
                    if (TextUtils.isEmpty(email)) {
                        requireActivity().toast("请输入邮箱")
                        return@setPositiveButton
                    }
                    bindEmail()
                }
                .setNegativeButton("取消") { dialog, which -> dialog.cancel() }
                .create()
        // Touching outside does not close it; only the two buttons do.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Asks for an account or email to switch to; the message warns that only unbound accounts can
     * log in. Blank input shows a prompt instead of calling login.
     */
    private fun showLogin() {
        val et = EditText(requireActivity())
        et.setHint("账号或邮箱")
        val dialog = AlertDialog.Builder(requireActivity())
                .setView(et)
                .setMessage("只有解除绑定的账号才可以登陆")
                .setTitle("切换账号")
                .setPositiveButton("确定") { dialog, which ->
                    if (TextUtils.isEmpty(et.text)) {
                        requireActivity().toast("请输入要切换的账号信息")
                        return@setPositiveButton
                    } else {
                        login(et.text.toString())
                    }
                }
                .setNegativeButton("取消") { dialog, which -> dialog.cancel() }
                .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * On confirm, Core.stopService is called before the unlock request is sent, so the service is
     * stopped even if the request later fails.
     */
    private fun showUnlock() {
        val dialog = AlertDialog.Builder(requireActivity())
                .setMessage("请确认您已经记住账号或者邮箱！解除绑定后，此账号可在其他设备上登陆，同时将退出此账号登陆。是否解除绑定？")
                .setTitle("解除设备绑定")
                .setPositiveButton("确定") { dialog, which ->
                    Core.stopService()
                    unlock()
                }
                .setNegativeButton("取消") { dialog, which -> dialog.cancel() }
                .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * A ret 1 reply clears the stored user and then calls getUserInfo, which therefore sends an
     * empty user and displays whatever account the server returns.
     */
    private fun unlock() {
        try {
            val params = HashMap<String, String>()
            params["imei"] = TTUtil.getIMEI(requireActivity())
            params["user"] = TTUtil.getUser()
            params["v"] = TTUtil.getVersionName(requireContext()) ?: ""

            RetrofitManager.getService().unlock(params)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val bean = Gson().fromJson(it, UnlockBean::class.java)
                        if (bean != null) {
                            if (bean.ret == 1) {
                                TTUtil.setUser("")
                                getUserInfo()
                            }
                            // The server message is shown for any parsed reply, whatever its ret
                            // value.
                            activity?.toast(bean.msg!!)
                        }
                    }, {
                        activity?.toast("服务器忙，请稍后")
                        FirebaseCrashlytics.getInstance().recordException(it)
                    })
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    /**
     * Sends the current user together with the requested account under the key "new". A ret 1
     * reply triggers getUserInfo, which stores and displays the user from its own reply.
     */
    private fun login(account: String) {
        try {
            val params = HashMap<String, String>()
            params["imei"] = TTUtil.getIMEI(requireActivity())
            params["user"] = TTUtil.getUser()
            params["v"] = TTUtil.getVersionName(requireContext()) ?: ""
            params["new"] = account

            RetrofitManager.getService().login(params)
                    .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val bean = Gson().fromJson(it, LoginBean::class.java)
                        if (bean != null) {
                            if (bean.ret == 1) {
                                getUserInfo()
                            }
                            activity?.toast(bean.msg!!)
                        }
                    }, {
                        activity?.toast("服务器忙，请稍后")
                        FirebaseCrashlytics.getInstance().recordException(it)
                    })
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    /**
     * The first get() creates the fragment; every later call returns that same object.
     */
    companion object {
        private var instance: MeFragment? = null

        private fun getInstance(): MeFragment {
            if (instance == null) {
                instance = MeFragment()
            }
            return instance!!
        }

        fun get(): MeFragment {
            return getInstance()
        }
    }
}
