/*
 * Parcelable record whose id and location are fixed, while name, type, icon and check can be
 * reassigned; icon may be omitted when constructing.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Server(
    val id: Int,
    val location: String,
    var name: String,
    var type: Int,
    var icon: String = "",
    var check: Boolean
) : Parcelable
