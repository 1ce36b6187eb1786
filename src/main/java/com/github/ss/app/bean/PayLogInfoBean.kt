/*
 * Parcelable result holding an integer ret code, an optional message and a non-null list of
 * PayLogBean entries.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PayLogInfoBean(
    val ret: Int,
    val msg: String?,
    val log: List<PayLogBean>
) : Parcelable
