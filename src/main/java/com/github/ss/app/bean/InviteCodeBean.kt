/*
 * Holds ret, optional message and a day count; unlike the other beans it is not Parcelable.
 */
package com.github.ss.app.bean

data class InviteCodeBean(
    val ret: Int,
    val msg: String?,
    val days: Int
)
