/*
 * Holds a response with a required integer ret and message; every other field is nullable, so it
 * may be absent.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class InfoBean(
    val email: String?,
    val msg: String,
    val ret: Int,
    val user: String?,
    val url: String?,
    val homeUrl: String?,
    val dlMsg: String?,
    val ggMsg: String?,
    val is_new_user: Boolean?,
    val free_days: Int?,
    val reward_days: Int?
) : Parcelable
