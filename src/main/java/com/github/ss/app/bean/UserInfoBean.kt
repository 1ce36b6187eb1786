/*
 * Holds one user-info record of nullable strings plus an integer ret, and is Parcelable through
 * Parcelize.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UserInfoBean(
    val data: String?,
    val email: String?,
    val ret: Int,
    val time: String?,
    val user: String?,
    val msg: String?,
    val vip_level: String?,
    val vip_level_name: String?,
) : Parcelable
