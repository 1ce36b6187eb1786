/*
 * Parcelable response wrapping a message, type, status and the nested payment Result.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class WeChatPayInfoBean(val msg:String,val result:Result,  val type:Int,val status:Int) : Parcelable
