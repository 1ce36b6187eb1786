/*
 * Binds Server entries into rows inflated from item_sl_layout, each with a group header, a
 * location line and a round check box. A header, with a vip or free icon, appears only on the
 * first of consecutive servers that share a name, found by comparing each row with the previous
 * list entry. A row tap passes the server id to the listener set with setOnClickListener. The
 * check box mirrors each server's check flag and shows unchecked when the flag is null.
 */
package com.github.ss.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.ss.app.bean.Server
import com.github.ss.app.view.RoundCheckBox

import java.util.ArrayList

import com.github.ss.app.R

class ServerListAdapter(context: Context?, list: ArrayList<Server>?) :
    RecyclerView.Adapter<ServerListAdapter.CommonHolder>() {
    private var mList: ArrayList<Server>? = null
    private var mInflater: LayoutInflater? = null

    init {
        mList = list
        mInflater = LayoutInflater.from(context)
    }

    var mContext: Context? = context
    /**
     * lastType and lastName hold the type and name of the most recently bound server.
     */
    var lastType = -1
    var lastName = ""

    companion object {
        /**
         * A tap with no listener set is ignored; with a listener set, server must be non-null.
         */
        fun handleItemClick(adapter: ServerListAdapter, server: Server?, view: View) {
            if (adapter.mOnClickListener != null) {
                adapter.mOnClickListener!!.onClick(view, server!!.id)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows.
        return mList?.size ?: 0
    }

    private var mOnClickListener: OnClickListener? = null

    interface OnClickListener {
        fun onClick(v: View, id: Int)
    }

    fun setOnClickListener(onClickListener: OnClickListener) {
        mOnClickListener = onClickListener;
    }


    override fun onBindViewHolder(holder: CommonHolder, position: Int) {
        var server: Server? = null
        if (mList != null) {
            server = mList!![position]
        }

        // 重置状态
        holder.checkBox?.isChecked = false
        // The group header is shown only when the name differs from the previous item's
        if (position == 0 || server?.name != mList?.get(position - 1)?.name) {
            holder.rlGroup?.visibility = View.VISIBLE
            // The match is case-sensitive, so a name like "VIP-1" gets ic_mianfei. Header rows
            // also need a non-null name.
            val isVip = server?.name?.contains("vip")!!
            if (isVip) {
                holder.ivIcon?.setImageResource(R.drawable.ic_vip)
            } else {
                holder.ivIcon?.setImageResource(R.drawable.ic_mianfei)
            }
        } else {
            holder.rlGroup?.visibility = View.GONE
        }
        // Type and name must be non-null. Names A, A, B show headers on rows 1 and 3, whatever
        // order the rows are bound in.
        lastType = server?.type!!
        lastName = server?.name!!
        // 普通赋值
        holder.tvGroup?.text = server?.name
        holder.tvTitle?.text = server?.location
        // The listener is replaced on each bind, so a recycled row reports the id of the server it
        // shows now.
        holder.rlItem?.setOnClickListener { view ->
            //设置相应监听
            handleItemClick(this, server, view)
        }

        // This runs after the reset, so a recycled holder never keeps the previous server's tick.
        // A null check flag shows unchecked.
        holder.checkBox?.isChecked = server?.check ?: false


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonHolder {
        return CommonHolder(mInflater?.inflate(R.layout.item_sl_layout, parent, false))
    }


    /**
     * Views are looked up once per holder, and a null inflated view throws when the holder is
     * built.
     */
    class CommonHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        var tvGroup: TextView? = this.itemView.findViewById(R.id.tv_group_id)// 组名
        var tvTitle: TextView? = this.itemView.findViewById(R.id.tv_title)
        var rlItem: RelativeLayout? = this.itemView.findViewById(R.id.rl_item)
        var rlGroup: LinearLayout? = this.itemView.findViewById(R.id.rl_group)
        var ivIcon: ImageView? = this.itemView.findViewById(R.id.iv_icon)
        var checkBox: RoundCheckBox? = this.itemView.findViewById(R.id.gb_check)
    }


}
