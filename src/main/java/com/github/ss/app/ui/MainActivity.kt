/*
 * Hosts three tabs in main_container and switches them with hide and show, keeping the visible one
 * in current so each switch hides exactly one fragment. Home is created here and kept as a field
 * because initData hands it the update offer from the launch intent. The launch intent can also
 * open the invite-code dialog, whose code goes to useInviteCode.
 */
package com.github.ss.app.ui

import android.Manifest
import android.os.Build
import androidx.fragment.app.Fragment
import com.github.ss.app.R
import com.github.ss.app.base.BaseActivity
import com.github.ss.app.bean.InfoBean
import com.github.ss.app.bean.InviteCodeBean
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.utils.AppDialog
import com.github.ss.app.utils.TTUtil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import pub.devrel.easypermissions.EasyPermissions

/**
 * Home, Buy and Me tabs behind a bottom navigation; one tab is shown at a time with hide/show.
 */
class MainActivity : BaseActivity() {
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var homeFragment: HomeFragment
    private var current: Fragment? = null

    override fun layoutId(): Int = R.layout.activity_main

    override fun initView() {
        bottomNav = findViewById(R.id.bottom_nav)
        // after a recreation the FragmentManager has restored the tabs already
        val fragments = supportFragmentManager
        homeFragment = fragments.findFragmentByTag("home") as? HomeFragment ?: HomeFragment().also {
            // commitNow attaches Home at once, so it is ready before anything calls into it.
            fragments.beginTransaction().add(R.id.main_container, it, "home").commitNow()
        }
        // On a fresh start this finds Home; after recreation it finds whichever tab was left
        // visible.
        current = listOf("home", "buy", "me").mapNotNull { fragments.findFragmentByTag(it) }.firstOrNull { !it.isHidden }
        bottomNav.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_buy -> showTab(BuyListFragment.get(), "buy")
                R.id.nav_me -> showTab(MeFragment.get(), "me")
                else -> showTab(homeFragment, "home")
            }
            // Returning true marks the tapped item as selected.
            true
        }
    }

    override fun initData() {
        val info: InfoBean? = intent.getParcelableExtra("info_bean")
        // Only ret 1 offers the update; a missing extra gives null and skips it.
        if (info?.ret == 1) {
            homeFragment.startUpdate(info.url, info.homeUrl, info.dlMsg)
        }
        if (intent.getBooleanExtra("is_new_user", false)) {
            showInviteDialog()
        }
        // Notification permission is requested at runtime only from API 33, under
        // REQUEST_NOTIFICATION.
        if (Build.VERSION.SDK_INT >= 33 && !EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS)) {
            EasyPermissions.requestPermissions(this, "通知权限：用于在后台连接状态通知展示", REQUEST_NOTIFICATION, Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun showTab(tab: Fragment, tag: String) {
        // An instance the manager already holds under the tag wins over the one passed in, so
        // restored tabs are reused.
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: tab
        // Selecting the tab that is already visible does nothing.
        if (fragment === current) return
        val transaction = supportFragmentManager.beginTransaction()
        current?.let { transaction.hide(it) }
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.main_container, fragment, tag)
        // Committed at once so current matches the manager's state before the next tap.
        transaction.commitNow()
        current = fragment
    }

    fun toHome() {
        // Setting the selected item runs the listener above, which shows Home.
        bottomNav.selectedItemId = R.id.nav_home
    }

    private fun showInviteDialog() {
        AppDialog.build(this)
            .title("填写邀请码")
            .message("填写好友的邀请码，双方都可获得奖励天数")
            .input("请输入邀请码")
            .cancelable(false)
            .positive("确定") { dialog, code ->
                if (code.isEmpty()) {
                    // An empty code only shows a hint; nothing is sent.
                    toast(this, "请输入邀请码")
                } else {
                    // dismiss runs through done once the request answers, success or error.
                    useInviteCode(code) { dialog.dismiss() }
                }
            }
            .negative("跳过")
            .show()
    }

    private fun useInviteCode(code: String, done: () -> Unit) {
        val params = HashMap<String, String>()
        params["imei"] = TTUtil.getIMEI(this)
        params["user"] = TTUtil.getUser()
        params["v"] = TTUtil.getVersionName(this) ?: ""
        params["cid"] = TTUtil.getCid(this)
        params["code"] = code
        RetrofitManager.getService().useInviteCode(params)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val bean = Gson().fromJson(it, InviteCodeBean::class.java)
                val msg = bean.msg ?: ""
                // ret 1 adds the days granted: msg "OK" with days 3 shows "OK（增加3天）"; any other
                // ret shows msg alone.
                toast(this, if (bean.ret == 1) "$msg（增加${bean.days}天）" else msg)
                done()
            }, {
                toast(this, "服务器忙，请稍后")
                done()
            })
    }

    companion object {
        const val REQUEST_NOTIFICATION = 100
    }
}
