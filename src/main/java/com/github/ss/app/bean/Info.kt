/*
 * Holds one entry as a Parcelable value whose name, type, check and icon can change after
 * construction.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Info(
    val charge: String,
    val id: Int,
    val menu: String,
    var name: String,
    var type: Int,
    var check: Boolean,
    var icon: String
) : Parcelable
