/*
 * Immutable parcelable pair of a non-null message string and an integer ret code.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RepInfoBean(
    val msg: String,
    val ret: Int
) : Parcelable
