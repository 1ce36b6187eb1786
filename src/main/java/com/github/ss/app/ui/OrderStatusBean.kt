/*
 * Holds an order's numeric status code, its paid flag and a message text.
 */
package com.github.ss.app.ui

data class OrderStatusBean(
    val status: Int,
    val paid: Boolean,
    val msg: String,
)
