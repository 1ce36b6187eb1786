package logging

import android.util.Log

/**
 * Formatted logging to android.util.Log with a throwable.
 */
object Logd {
    private const val TAG = "ss_core"

    fun d(t: Throwable?, format: String, vararg args: Any?) {
        Log.d(TAG, String.format(format, *args), t)
    }

    fun e(t: Throwable?, format: String, vararg args: Any?) {
        Log.e(TAG, String.format(format, *args), t)
    }
}
