/*
 * Shows the user's purchase log in a list. initView binds the views, attaches a BuyLogAdapter over
 * an empty list, then calls getPayLog, which sends device and user parameters to the paylog
 * endpoint on an IO thread. The JSON reply is parsed on the main thread: a ret of 1 appends its
 * log entries to the shared list and refreshes the adapter, while a ret of 0 shows the server's
 * message. Pull-to-refresh is switched off at setup and again in onRefresh, so the list loads once
 * per initView call.
 */
package com.github.ss.app.ui

import android.annotation.SuppressLint
import android.util.Log

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.ss.app.R

import com.github.ss.app.Constants
import com.github.ss.app.adapter.BuyLogAdapter
import com.github.ss.app.base.BaseActivity
import com.github.ss.app.bean.PayLogBean
import com.github.ss.app.bean.PayLogInfoBean
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.utils.TTUtil
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BuyLogActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var toolbar: Toolbar
    private lateinit var srl: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    var buyLogAdapter: BuyLogAdapter? = null
    /**
     * Same ArrayList instance the adapter was built with, so adding to it and then notifying the
     * adapter is how new rows appear.
     */
    private var mList: ArrayList<PayLogBean>? = null

    @SuppressLint("CheckResult")
    private fun getPayLog() {
        try {
            showLoading()
            val map = HashMap<String, String>()
            map["imei"] = TTUtil.getIMEI(this@BuyLogActivity)
            map["user"] = TTUtil.getUser()
            map["v"] = TTUtil.getVersionName(this@BuyLogActivity) ?: ""
            map["cid"] = TTUtil.getCid(this@BuyLogActivity)
            RetrofitManager.getService().paylog(map)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ s ->
                        hideLoading()
                        // A reply that parses to null, or whose ret is neither 0 nor 1, changes
                        // nothing beyond hiding the loading view.
                        val info = Gson().fromJson(s, PayLogInfoBean::class.java)
                        if (null != info) {
                            when (info.ret) {
                                0 -> {
                                    //提示信息
                                    toast(this, info.msg!!)
                                }
                                1 -> {
                                    //log日志成功
                                    setListData(info.log)
                                }
                            }
                        }
                    }) { e: Throwable ->
                        hideLoading()
                        // In RxJava 2 an exception thrown inside the success lambda, such as
                        // malformed JSON, is routed to this error lambda, as are request failures.
                        toast(this@BuyLogActivity, "服务器忙，请稍后")
                        e.printStackTrace()
                    }.let(requests::add)
        } catch (e: Exception) {
            // Only failures while building the request reach here, for example from the TTUtil
            // lookups; errors after subscribing go to the error lambda.
            hideLoading()
            Log.d(Constants.TAG, e.toString())
        }
    }

    /**
     * Stops and disables the gesture at once, so a pull never triggers a reload.
     */
    override fun onRefresh() {
        srl.isRefreshing = false
        srl.isEnabled = false
    }

    override fun initData() {
        toolbar.setNavigationOnClickListener { v -> finish() }
    }

    override fun initView() {
        toolbar = findViewById(R.id.toolbar)
        srl = findViewById(R.id.srl)
        list = findViewById(R.id.list)
        srl.isRefreshing = false
        srl.isEnabled = false
        list.layoutManager = LinearLayoutManager(this)
        val items = ArrayList<PayLogBean>()
        mList = items
        buyLogAdapter = BuyLogAdapter(this, items)
        list.adapter = buyLogAdapter
        // Runs after the adapter is attached, so rows added by setListData have a list to appear
        // in.
        getPayLog()
    }

    private fun setListData(paylist: List<PayLogBean>) {
        // Appends without clearing, so each successful response adds its entries after any already
        // shown.
        mList?.addAll(paylist)
        buyLogAdapter?.notifyDataSetChanged()
    }

    override fun layoutId(): Int {
        return R.layout.buy_log_fragment
    }
}
