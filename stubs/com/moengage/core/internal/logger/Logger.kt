/*
 * Stand-in for the MoEngage core SDK, which no registry serves: the SDK's logger, over android.util.Log.
 */
package com.moengage.core.internal.logger

import android.util.Log

object Logger {
    private const val TAG = "MoEngage"

    @JvmStatic
    fun v(message: String) {
        Log.v(TAG, message)
    }

    @JvmStatic
    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
