/*
 * Parcelable payment request fields held in WeChatPayInfoBean.result.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class  Result (
    val `package`: String,
    val appid: String,
    val noncestr: String,
    val partnerid: String,
    val prepayid: String,
    val sign: String,
    val timestamp: Int
):Parcelable
