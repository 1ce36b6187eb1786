/*
 * Parcelable record of email, user, ret code, msg, and lists of Paylist and Paytype entries.
 */
package com.github.ss.app.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class BuyListBean(
    val email: String,
    val paylist: List<Paylist>,
    val paytype: List<Paytype>,
    val ret: Int,
    val user: String,
    val msg: String
) : Parcelable
