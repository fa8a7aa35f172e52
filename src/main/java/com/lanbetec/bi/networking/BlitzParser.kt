/*
 * The SDK's shared Gson.
 */
package com.lanbetec.bi.networking

import com.google.gson.Gson

/**
 * The private constructor leaves the companion's sInstance as the only one, so every caller gets
 * the same Gson.
 */
class BlitzParser private constructor() {
    private val mGson = Gson()

    fun getmGson(): Gson = mGson

    companion object {
        private val sInstance = BlitzParser()

        @JvmStatic
        fun getInstance(): BlitzParser = sInstance
    }
}
