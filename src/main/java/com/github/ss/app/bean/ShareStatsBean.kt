/*
 * Plain data holder of share counts; only msg is nullable, and every count is a non-null Int.
 */
package com.github.ss.app.bean

data class ShareStatsBean(
    val ret: Int,
    val msg: String?,
    val invite_count: Int,
    val active_count: Int,
    val reward_days: Int,
    val reward_days_total: Int
)
