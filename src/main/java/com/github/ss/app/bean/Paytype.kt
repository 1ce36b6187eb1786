/*
 * Immutable parcelable pair of an integer type id and its non-null type name.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Paytype(
    val typeid: Int,
    val typename: String
) : Parcelable
