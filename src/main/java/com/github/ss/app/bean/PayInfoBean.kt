/*
 * Holds status, type, result and message, all non-null, as a Parcelable value.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PayInfoBean(
    val status: Int,
    val type: Int,
    val result: String,
    val msg: String
) : Parcelable
