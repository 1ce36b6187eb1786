/*
 * Plain data holder, not Parcelable; every field except ret may be null.
 */
package com.github.ss.app.bean

data class ShareLinkBean(
    val ret: Int,
    val msg: String?,
    val link: String?,
    val invite_code: String?,
    val promo_text: String?
)
