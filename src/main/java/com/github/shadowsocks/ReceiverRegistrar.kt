/*
 * Every receiver registered here gets the same not-exported flag.
 */
package com.github.shadowsocks

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

object ReceiverRegistrar {
    /**
     * Registers a receiver of system broadcasts with the export flag that API 34 requires.
     */
    @SuppressLint("InlinedApi")
    fun register(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter) {
        // Not exported: other apps cannot deliver broadcasts to the receiver, while system
        // broadcasts still arrive.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }
}
