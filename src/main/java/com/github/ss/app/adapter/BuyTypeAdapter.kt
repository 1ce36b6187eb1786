/*
 * Lists payment types as rows inflated from item_buy_type_layout, each showing the type's name. A
 * row tap goes through handleItemClick to the listener set with setOnClickListener, which receives
 * the whole Paytype rather than an id. mList is public and mutable, so a caller can swap the list,
 * but the new rows appear only after the adapter is notified.
 */
package com.github.ss.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.ss.app.bean.Paytype


import com.github.ss.app.R

class BuyTypeAdapter(context: Context?, list: List<Paytype>?) :
    RecyclerView.Adapter<BuyTypeAdapter.CommonHolder>() {
    var mList: List<Paytype>? = list
    private var mInflater: LayoutInflater? = null

    var mContext: Context? = context

    init {
        mInflater = LayoutInflater.from(context);
    }

    companion object {
        /**
         * The listener is read at tap time, and a tap is ignored when none is set. With a listener
         * set, typeBean must be non-null or the !! throws.
         */
        fun handleItemClick(adapter: BuyTypeAdapter, typeBean: Paytype?, view: View) {
            if (adapter.mOnClickListener != null) {
                adapter.mOnClickListener!!.onClick(view, typeBean!!)
            }
        }
    }

    /**
     * A null list gives zero rows.
     */
    override fun getItemCount(): Int {
        return mList?.size ?: 0
    }

    private var mOnClickListener: OnClickListener? = null

    interface OnClickListener {
        fun onClick(v: View, paytype: Paytype)
    }

    fun setOnClickListener(onClickListener: OnClickListener) {
        mOnClickListener = onClickListener;
    }


    override fun onBindViewHolder(holder: CommonHolder, position: Int) {
        var typeBean: Paytype? = null
        if (mList != null) {
            typeBean = mList!![position]
        }

        holder.tvName?.text = typeBean?.typename
        // Rebinding replaces the listener, so a recycled row reports the Paytype it shows now.
        holder.rlItem?.setOnClickListener { view ->
            // 点击回调
            handleItemClick(this, typeBean, view)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonHolder {
        return CommonHolder(mInflater?.inflate(R.layout.item_buy_type_layout, parent, false))
    }

    /**
     * tvName is found under tv_tx, and rlItem is the area that takes taps.
     */
    class CommonHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        var tvName: TextView? = this.itemView.findViewById(R.id.tv_tx)
        var rlItem: RelativeLayout? = this.itemView.findViewById(R.id.rl_item)
    }
}
