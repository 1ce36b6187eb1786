/*
 * Shows a list of purchasable goods fetched from the server and starts payment for the one the
 * user taps. initView wires the views and the adapter, then calls getPayList. getPayList flattens
 * the returned groups into mList through setListData and builds buyTypeAdapter from the returned
 * pay types. A tap stores goodId and then either calls getPayInfo directly, when exactly one pay
 * type exists, or opens a dialog listing the types. getPayInfo reads goodId, so it must be set
 * before any payment request runs; a successful reply opens WebActivity with the returned address.
 */
package com.github.ss.app.ui

import android.content.Intent
import android.view.View
import androidx.annotation.Keep
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.customListAdapter
import com.github.ss.app.R
import com.github.ss.app.adapter.BuyListAdapter
import com.github.ss.app.adapter.BuyTypeAdapter
import com.github.ss.app.base.BaseFragment
import com.github.ss.app.bean.BuyListBean
import com.github.ss.app.bean.Info
import com.github.ss.app.bean.PayInfoBean
import com.github.ss.app.bean.Paylist
import com.github.ss.app.bean.Paytype
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.utils.JsonUtil
import com.github.ss.app.utils.TTUtil
import com.google.gson.Gson
import app.dialog.LoadingDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Fragment that keeps its request subscriptions in the inherited requests collection and reuses
 * one instance through the companion object.
 */
@Keep
class BuyListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shown when a payment request starts and dismissed on every outcome, and again in onResume,
     * so it is gone after returning from the payment page.
     */
    private var mLoadingDialog: LoadingDialog? = null
    private lateinit var srl: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    private lateinit var Bt_paylog: View
    /**
     * The same list object is handed to BuyListAdapter, so adding to or clearing it and then
     * notifying the adapter updates the screen; a non-empty list also tells getPayList the data is
     * already loaded.
     */
    private var mList: ArrayList<Info>? = null
    var buyListAdapter: BuyListAdapter? = null
    var dialog: MaterialDialog? = null
    /**
     * Filled by initPayTypeData with one name per pay type and emptied only in onRefresh.
     */
    var payTypeList: ArrayList<String> = ArrayList()
    /**
     * Stays null until a load answers with ret 1 or 2, and is replaced by a new adapter on each
     * such load.
     */
    var buyTypeAdapter: BuyTypeAdapter? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_buy_list
    }

    override fun initView() {
        mLoadingDialog = LoadingDialog(requireContext())
        srl = requireView().findViewById(R.id.srl)
        list = requireView().findViewById(R.id.list)
        Bt_paylog=requireView().findViewById(R.id.Bt_paylog)
        srl.setOnRefreshListener(this)
        list.layoutManager = LinearLayoutManager(requireContext())
        mList= ArrayList()
        Bt_paylog.setOnClickListener {
            startActivity(Intent(requireContext(), BuyLogActivity::class.java))
        }
        buyListAdapter = BuyListAdapter(requireContext(), mList)
        buyListAdapter!!.setOnClickListener(object :
                BuyListAdapter.OnClickListener {
            override fun onClick(v: View, id: Int) {
                // Stored before any payment call because getPayInfo sends it as goods_id.
                goodId=id
                // With a single pay type the chooser dialog is skipped and that type's typeid is
                // used directly.
                if(buyTypeAdapter!=null&&buyTypeAdapter!!.itemCount==1){
                    getPayInfo(buyTypeAdapter!!.mList?.get(0)!!.typeid)
                }else {
                    showDialog()
                }
            }

            override fun onCheck(v: View, info: Info) {

            }

        })
        list.adapter = buyListAdapter
        getPayList()
    }

    /**
     * Reloads whenever the fragment becomes visible, but getPayList returns at once if goods are
     * already listed, so only an empty list triggers a new request.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            getPayList()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
        mLoadingDialog?.dismiss()
    }

    /**
     * 获取购买列表
     */
    private fun getPayList() {
        // Loading happens only when the list is empty; onRefresh clears the list first so a
        // pull-to-refresh gets past this check.
        if (mList != null && mList!!.size > 0) {
            return
        }
        // The spinner stays on until the success or the error callback turns it off.
        srl.isRefreshing = true
        try {
            // Both requests send these same four identifying fields; getPayInfo adds typeid and
            // goods_id.
            val map = HashMap<String, String>()
            map["imei"] = TTUtil.getAndroidIMEI(requireContext())
            map["user"] = TTUtil.getUser()
            map["v"] = TTUtil.getVersionName(requireContext()) ?: ""
            map["cid"] = TTUtil.getCid(requireContext())
            // The request runs on the IO scheduler and its results are handled on the main thread;
            // the subscription is added to requests.
            RetrofitManager.getService().getPayList(map).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        srl.isRefreshing = false
                        val bean = Gson().fromJson(it, BuyListBean::class.java)
                        // ret 1 and ret 2 are handled identically; ret 0 shows the server message;
                        // any other value only stops the spinner.
                        when (bean.ret) {
                            1 -> {

                                setListData(bean.paylist)
                                initPayTypeData(bean.paytype)
                                setPayTypeData(bean.paytype)
                            }
                            2 -> {

                                setListData(bean.paylist)
                                initPayTypeData(bean.paytype)
                                setPayTypeData(bean.paytype)
                            }
                            0 -> {
                                toast(requireContext(), bean.msg)
                            }
                        }
                    }, {
                        srl.isRefreshing = false
                        toast(requireContext(), "服务器忙，请稍后")
                    }).let(requests::add)
        } catch (e: Exception) {

        }
    }

    /**
     * Appends the type names in response order to whatever payTypeList already holds.
     */
    private fun initPayTypeData(payTypes: List<Paytype>) {
        for (i in 0 until payTypes.size) {
            payTypeList.add(payTypes[i].typename)
        }

    }

    /**
     * Builds a new adapter for the chooser dialog; picking a type calls getPayInfo, which first
     * closes the dialog.
     */
    private fun setPayTypeData(paytype: List<Paytype>) {
        buyTypeAdapter = BuyTypeAdapter(requireContext(), paytype)
        buyTypeAdapter!!.setOnClickListener(object : BuyTypeAdapter.OnClickListener {
            override fun onClick(v: View, paytype: Paytype) {
                getPayInfo(paytype.typeid)
            }

        })
    }

    /**
     * The dialog is kept in the field so getPayInfo can dismiss it once a type is picked.
     */
    private fun showDialog() {
        val dialog = MaterialDialog(requireContext())
        dialog.customListAdapter(buyTypeAdapter!!)
        dialog.show()
        this.dialog = dialog
    }

    /**
     * Copies each group's type and name onto every Info in it, then appends those items to mList.
     * For example, a group of type 3 with two items adds two rows, both with type 3 and the
     * group's name. The adapter is notified once per group.
     */
    private fun setListData(paylist: List<Paylist>) {
        for (i in 0 until paylist.size) {
            for (j in 0 until paylist[i].info.size) {
                paylist[i].info[j].type = paylist[i].type
                paylist[i].info[j].name = paylist[i].name
            }
            mList?.addAll(paylist[i].info)
            buyListAdapter?.notifyDataSetChanged()
        }

    }

    /**
     * Empties the list and the pay type names before reloading, so the guard in getPayList lets
     * the request through and the cleared list is drawn while it runs.
     */
    override fun onRefresh() {
        if (mList != null) {
            mList!!.clear()
        }
        if (buyListAdapter != null) {
            buyListAdapter!!.notifyDataSetChanged()
        }
        payTypeList.clear()
        getPayList()

    }

    /**
     * Holds -1 until the user taps an item.
     */
    var goodId:Int=-1

    /**
     * 获取支付信息
     */
    private fun getPayInfo(type: Int) {
        try {
                // Closes the type chooser if it is open and shows the loading dialog for the
                // length of the request.
                dialog?.dismiss()
                mLoadingDialog?.show()
                val map = HashMap<String, String>()
                map["imei"] = TTUtil.getAndroidIMEI(requireContext())
                map["user"] = TTUtil.getUser()
                map["v"] = TTUtil.getVersionName(requireContext()) ?: ""
                map["cid"] = TTUtil.getCid(requireContext())
                // The chosen pay type and the tapped goods id select what the server returns.
                map["typeid"] = type.toString()
                map["goods_id"] = goodId.toString()
                RetrofitManager.getService().alipay(map).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The requested type decides the branch; each reads a PayInfoBean.
                            // A page opens only when the
                            // response type is 2 (or 5 for a type 5 request). Every other outcome,
                            // including an unknown request type, just closes the loading dialog.
                            if (type==1){

                                // Status 1 means success, and the nested type decides whether a
                                // page can be opened; status 0 shows the server's message.
                                val bean = Gson().fromJson(it, PayInfoBean::class.java)

                                when (bean.status) {
                                    1 -> {
                                        when (bean.type) {
                                            2 -> {
                                                H5Pay(bean.result)
                                            }
                                            else -> {
                                                mLoadingDialog?.dismiss()
                                                toast(requireContext(), "当前版本不支持支付宝原生支付，请选择其他方式")
                                            }
                                        }
                                    }
                                    0 -> {
                                        mLoadingDialog?.dismiss()
                                        toast(requireContext(), bean.msg)
                                    }
                                    else -> {
                                        mLoadingDialog?.dismiss()
                                    }
                                }
                            }
                            else if (type==2){
                                // This branch parses with JsonUtil rather than Gson, and it passes
                                // result through toString before opening the page.
                                val bean= JsonUtil.fromJson(it,PayInfoBean::class.java)

                                when (bean.status) {
                                    1 -> {
                                        when (bean.type) {
                                            2 -> {
                                                H5Pay(bean.result.toString())
                                            }
                                            else -> {
                                                mLoadingDialog?.dismiss()
                                                toast(requireContext(), "当前版本不支持微信原生支付，请选择其他方式")
                                            }
                                        }
                                    }
                                    0 -> {
                                        mLoadingDialog?.dismiss()
                                        toast(requireContext(), bean.msg)
                                    }
                                    else -> {
                                        mLoadingDialog?.dismiss()
                                    }
                                }
                            }
                            else if(type == 5){
                                // Here a page opens only when the reply's type is 5, the same
                                // value as the request.
                                val bean = Gson().fromJson(it, PayInfoBean::class.java)
                                when (bean.status) {
                                    1 -> {
                                        when (bean.type) {
                                            5 -> {
                                                H5Pay(bean.result)
                                            }
                                            else -> {
                                                mLoadingDialog?.dismiss()
                                            }
                                        }
                                    }
                                    0 -> {
                                        mLoadingDialog?.dismiss()
                                        toast(requireContext(), bean.msg)
                                    }
                                    else -> {
                                        mLoadingDialog?.dismiss()
                                    }
                                }
                            }
                            else{
                                mLoadingDialog?.dismiss()
                            }

                        }, {
                            // On a network or parsing error the loading dialog closes and a
                            // generic busy message is shown.
                            mLoadingDialog?.dismiss()
                            toast(requireContext(), "服务器忙，请稍后")
                        }).let(requests::add)
        } catch (e: Exception) {
            // If building the request throws, the loading dialog is closed so it does not stay on
            // screen.
            mLoadingDialog?.dismiss()
        }
    }

    /**
     * Opens WebActivity with a fixed title and the address from the payment reply, passed under
     * the "url" extra; that value may be null.
     */
    private fun H5Pay(url: String?) {

        val intent = Intent(requireContext(), WebActivity::class.java)
        intent.putExtra("title", "支付")
        intent.putExtra("url", url)
        startActivity(intent)


    }
    /**
     * Creates the fragment on the first call and returns the same instance on every later call.
     */
    companion object{
        private var instance: BuyListFragment? = null
        private fun getInstance(): BuyListFragment? {
            if (instance == null) {

                instance = BuyListFragment()
                return instance
            }
            return instance
        }
        /**
         * getInstance always sets instance before returning it, so the non-null assertion here
         * holds.
         */
        fun get(): BuyListFragment {
            return getInstance()!!
        }
    }

}
