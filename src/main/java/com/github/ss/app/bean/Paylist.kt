/*
 * Parcelable entry with a name, integer type and Info list, whose icon string can be reassigned
 * after construction.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Paylist(
    val info: List<Info>,
    val name: String,
    val type: Int,
    var icon: String
) : Parcelable
