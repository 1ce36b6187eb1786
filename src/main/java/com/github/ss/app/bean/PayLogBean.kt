/*
 * Immutable parcelable record pairing an optional time string with an optional goods name.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PayLogBean(
    val time: String?,
    val goods_name: String?
) : Parcelable
