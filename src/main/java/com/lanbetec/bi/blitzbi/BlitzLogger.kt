/*
 * The SDK's logger, writing through android.util.Log.
 */
package com.lanbetec.bi.blitzbi

import android.util.Log

/**
 * Each method passes its tag and message unchanged to the android.util.Log call of the same level,
 * and BlitzDI hands out one shared instance.
 */
class BlitzLogger {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun w(tag: String, msg: String, throwable: Throwable) {
        Log.w(tag, msg, throwable)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
