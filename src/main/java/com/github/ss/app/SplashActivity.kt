/*
 * Sends the first server query from the data step of the launch screen, with the same four
 * parameters the other screens send.
 */
package com.github.ss.app

import app.callbacks.SplashCallback
import com.github.ss.app.base.BaseActivity
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.utils.TTUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Launcher: asks user/getInfo behind the loading dialog and hands the answer, or the error, to
 * SplashCallback, which opens MainActivity.
 */
class SplashActivity : BaseActivity() {

    override fun layoutId(): Int = R.layout.activity_splash

    override fun initView() {}

    override fun initData() {
        showLoading()
        val params = HashMap<String, String>()
        params["imei"] = TTUtil.getIMEI(this)
        params["user"] = TTUtil.getUser()
        // A missing version name is sent as an empty string.
        params["v"] = TTUtil.getVersionName(this) ?: ""
        params["cid"] = TTUtil.getCid(this)
        RetrofitManager.getService().getInfo(params)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SplashCallback(this, 0)::invoke, SplashCallback(this, 1)::invoke)
    }
}
