/*
 * Parcelable data for one server entry; ping, service_id, action and protocol are mutable, and
 * callers may omit action and protocol.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ServerInfoBean(
    val email:String,
    val link:String,
    val location:String,
    val ret: Int,
    val user:String,
    val msg: String,
    var ping:Int,
    var service_id:Int,
    var action:Int=0,
    var protocol:String=""
) : Parcelable
