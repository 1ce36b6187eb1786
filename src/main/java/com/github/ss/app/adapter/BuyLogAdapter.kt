/*
 * Shows a list of PayLogBean entries as rows inflated from item_pay_log, each with its time and
 * goods name. Rows have no click handling. The list is kept by reference, so changes to it show up
 * only after the adapter is notified.
 */
package com.github.ss.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.ss.app.bean.PayLogBean

import java.util.ArrayList

import com.github.ss.app.R

class BuyLogAdapter(context: Context?, list: ArrayList<PayLogBean>?) :
    RecyclerView.Adapter<BuyLogAdapter.CommonHolder>() {
    private var mList: ArrayList<PayLogBean>? = null
    private var mInflater: LayoutInflater? = null

    init {
        mList = list
        mInflater = LayoutInflater.from(context);
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows.
        return mList?.size ?: 0
    }

    override fun onBindViewHolder(holder: CommonHolder, position: Int) {
        var info: PayLogBean? = null
        if (mList != null) {
            info = mList!![position]
        }
        // 普通赋值
        holder.tvGroup?.text = info?.time
        holder.tvTitle?.text = info?.goods_name

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonHolder {
        return CommonHolder(mInflater?.inflate(R.layout.item_pay_log, parent, false))
    }


    /**
     * tvGroup holds the time view and tvTitle the product view, despite their names.
     */
    class CommonHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        var tvGroup: TextView? = this.itemView.findViewById(R.id.time)

        var tvTitle: TextView? = this.itemView.findViewById(R.id.product)
    }


}
