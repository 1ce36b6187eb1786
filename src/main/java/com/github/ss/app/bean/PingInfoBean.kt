/*
 * Parcelable holder of a ping reply's return code, message and ping value.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PingInfoBean(val ret:Int,var msg:String, var ping:Int) : Parcelable
