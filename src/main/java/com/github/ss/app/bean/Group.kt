/*
 * Parcelable named list of Server entries, whose type and icon can be changed.
 */
package com.github.ss.app.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class Group(
    val name:String,
    val server: List<Server>,
    var type: Int,
    var icon: String = ""
) : Parcelable
