/*
 * Log tag shared by the HTTP logging in RetrofitManager.
 */
package com.github.ss.app

object Constants {
    const val TAG = "ss_app"
}
