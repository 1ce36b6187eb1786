/*
 * Parcelable pair of an Int ret code and a nullable msg.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UnlockBean(
    val ret: Int,
    val msg: String?
):Parcelable
