/*
 * Hands out the SDK's one logger.
 */
package com.lanbetec.bi.networking

import com.lanbetec.bi.blitzbi.BlitzLogger

object BlitzDI {
    private val mLogger = BlitzLogger()

    fun createBlitzLogger(): BlitzLogger = mLogger
}
