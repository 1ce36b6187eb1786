/*
 * Binds a list of Info items into rows inflated from item_buy_layout, showing each item's name,
 * menu and charge. Consecutive items with the same name form one group, and only the first row of
 * a group shows the header, whose icon depends on whether the name contains "vip". A row tap goes
 * through handleItemClick to the listener set with setOnClickListener, which receives the item's
 * id. The listener is read when the tap happens, so rows bound before it was set still reach it.
 */
package com.github.ss.app.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.ss.app.bean.Info

import java.util.ArrayList

import com.github.ss.app.R

class BuyListAdapter(context: Context?, list: ArrayList<Info>?) :
    RecyclerView.Adapter<BuyListAdapter.CommonHolder>() {
    private var mList: ArrayList<Info>? = null
    private var mInflater: LayoutInflater? = null

    init {
        mList = list
        mInflater = LayoutInflater.from(context)
    }

    var mContext: Context? = context

    companion object {
        /**
         * With no listener set the tap is dropped; with one set, info must be non-null or the !!
         * throws.
         */
        fun handleItemClick(adapter: BuyListAdapter, info: Info?, view: View) {
            if (adapter.mOnClickListener != null) {
                adapter.mOnClickListener!!.onClick(view, info!!.id)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so onBindViewHolder is never called.
        return mList?.size ?: 0
    }

    private var mOnClickListener: OnClickListener? = null

    interface OnClickListener {
        fun onClick(v: View, id: Int)
        fun onCheck(v: View, info: Info)
    }

    fun setOnClickListener(onClickListener: OnClickListener) {
        mOnClickListener = onClickListener;
    }


    override fun onBindViewHolder(holder: CommonHolder, position: Int) {
        var info: Info? = null
        if (mList != null) {
            info = mList!![position]
        }
        // The group header is shown only when the group name differs from the previous item's
        if (position == 0 || info?.name != mList?.get(position - 1)?.name) {
            holder.rlGroup?.visibility = View.VISIBLE
            // Header rows need a non-null name. The match is case-sensitive, so a name like "VIP
            // plan" gets ic_tuijian.
            val isVip = info?.name?.contains("vip")!!
            if (isVip) {
                holder.ivIcon?.setImageResource(R.drawable.ic_jinbi)
            } else {
                holder.ivIcon?.setImageResource(R.drawable.ic_tuijian)
            }
        } else {
            holder.rlGroup?.visibility = View.GONE
        }
        holder.tvGroup?.text = info?.name
        holder.tvTitle?.text = info?.menu
        holder.tvMoney?.text = info?.charge
        // Only row 0 gets a red bold title. The else branch resets colour and weight because a
        // recycled holder keeps the styling of the row it last showed.
        if (position == 0) {
            holder.tvTitle?.setTextColor(Color.RED)
            holder.tvTitle?.paint?.isFakeBoldText = true
        } else {
            holder.tvTitle?.setTextColor(mContext!!.resources.getColor(R.color.color_text_main))
            holder.tvTitle?.paint?.isFakeBoldText = false
        }
        // A new listener is set on every bind, so a recycled row reports the item it shows now,
        // not the one it held before.
        holder.rlItem?.setOnClickListener { view ->
            handleItemClick(this, info, view)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonHolder {
        return CommonHolder(mInflater?.inflate(R.layout.item_buy_layout, parent, false))
    }

    /**
     * The views are looked up once per holder, and a null inflated view throws when the holder is
     * built.
     */
    class CommonHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        var tvGroup: TextView? = this.itemView.findViewById(R.id.tv_group_id)// 组名
        var tvTitle: TextView? = this.itemView.findViewById(R.id.tv_title)
        var tvMoney: TextView? = this.itemView.findViewById(R.id.tv_money)
        var rlItem: RelativeLayout? = this.itemView.findViewById(R.id.rl_item)
        var rlGroup: LinearLayout? = this.itemView.findViewById(R.id.rl_group)
        var ivIcon: ImageView? = this.itemView.findViewById(R.id.iv_icon)
    }
}
