/*
 * Shows servers fetched from the network and returns the one the user taps to the calling
 * activity. initView wires the views, builds the adapter over the shared mList and starts
 * getServerList. getServerList sends device and user fields on an IO thread and handles the JSON
 * reply on the main thread. A reply with ret 1 goes to setListData, which appends each group's
 * servers to mList, copying the group's type and name onto each server. Tapping a row sets
 * RESULT_OK with the "id" extra and finishes.
 */
package com.github.ss.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.ss.app.R
import com.github.ss.app.adapter.ServerListAdapter
import com.github.ss.app.base.BaseActivity
import com.github.ss.app.bean.Group
import com.github.ss.app.bean.Server
import com.github.ss.app.bean.ServerListBean
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.utils.TTUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ServerListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared with the adapter and filled in place by setListData, so rows appear only after
     * notifyDataSetChanged.
     */
    private var mList: ArrayList<Server>? = null
    private lateinit var toolbar: Toolbar
    private lateinit var srl: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    var serverListAdapter: ServerListAdapter? = null

    override fun onRefresh() {
        srl.setRefreshing(false)
    }

    override fun layoutId(): Int {
        return R.layout.activity_server_list;
    }

    override fun initView() {
        toolbar = findViewById(R.id.toolbar)
        srl = findViewById(R.id.srl)
        list = findViewById(R.id.list)
        // Pull-to-refresh is disabled, and onRefresh only clears the spinner.
        srl.setRefreshing(false)
        srl.setEnabled(false)
        srl.setOnRefreshListener(this)
        list.layoutManager = LinearLayoutManager(this)
        mList = ArrayList()
        list.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Holds the last visible adapter position, updated in onScrolled.
            var lastVisibleItem: Int? = 0
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE && serverListAdapter != null && lastVisibleItem!! + 1 == serverListAdapter!!.getItemCount()) {
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            }
        })
        // The adapter exists before getServerList runs, so a reply always has an adapter to
        // notify.
        serverListAdapter = ServerListAdapter(this, mList)
        serverListAdapter!!.setOnClickListener(object : ServerListAdapter.OnClickListener {
            override fun onClick(view: View, id: Int) {
                val intent = Intent()
                intent.putExtra("id", id)
                // The tapped id goes back to the caller as the "id" extra with RESULT_OK.
                setResult(RESULT_OK, intent)
                finish()
            }
        })
        list.setAdapter(serverListAdapter)
        getServerList()
    }

    override fun initData() {
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }


    @SuppressLint("CheckResult")
    private fun getServerList() {
        try {
            showLoading()
            val map = HashMap<String, String>()
            map["imei"] = TTUtil.getAndroidIMEI(this)
            map["user"] = TTUtil.getUser()
            map["v"] = TTUtil.getVersionName(this) ?: ""
            map["cid"] = TTUtil.getCid(this)


            // The request runs on IO threads and the callbacks on the main thread, so hideLoading
            // and adapter updates touch views from the UI thread.
            RetrofitManager.getService().getServerList(map)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { s ->
                        hideLoading()
                        // For ret 0 the server's msg is shown as a toast; any value other than 0
                        // or 1 only hides the loader.
                        val bean = Gson().fromJson(s, ServerListBean::class.java)
                        when (bean.ret) {
                            0 -> toast(this, bean.msg)
                            1 -> setListData(bean.group)
                        }
                    },
                    { _ ->
                        hideLoading()
                        // Every request error ends in the same generic toast, and the error itself
                        // is not kept.
                        toast(this, "服务器忙，请稍后")
                    }
                ).let(requests::add)
        } catch (e: Exception) {
            // Exceptions thrown while building the request, such as from the TTUtil calls, are
            // reported to Crashlytics.
            hideLoading()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * For example, groups with 3 and 2 servers leave mList holding 5 items after the second pass,
     * each carrying its own group's type and name.
     */
    private fun setListData(group: List<Group>) {
        for (i in 0..<group.size) {
            for (j in 0..<group.get(i).server.size) {
                group.get(i).server.get(j).type = group.get(i).type
                group.get(i).server.get(j).name = group.get(i).name
                // The "server_id" extra defaults to 0, so without it only a server whose id is 0
                // is marked checked.
                if (intent.getIntExtra("server_id", 0) == group.get(i).server.get(j).id) {
                    group.get(i).server.get(j).check = true
                }
            }
            mList?.addAll(group.get(i).server)
            serverListAdapter?.notifyDataSetChanged()
            // The cache size follows the item count, so every row's view stays cached.
            list.setItemViewCacheSize(mList!!.size);
        }
    }
}
