/*
 * Holds only a ret code and optional message, parcelable for passing between Android components.
 */
package com.github.ss.app.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LoginBean(
    val ret: Int,
    val msg: String?
) : Parcelable
