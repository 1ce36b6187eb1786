/*
 * Parcelable holder for a list of Group values, plus a ret code and a non-null msg.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ServerListBean(
    val group: List<Group>,
    val ret: Int,
    val msg:String
) : Parcelable
