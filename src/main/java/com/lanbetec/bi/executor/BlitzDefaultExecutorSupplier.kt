/*
 * The SDK's shared executor for background tasks; queued BlitzPriorityRunnables run highest
 * priority first.
 */
package com.lanbetec.bi.executor

import java.util.concurrent.Executor
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BlitzDefaultExecutorSupplier private constructor() {
    private val mBackgroundTasks = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, PriorityBlockingQueue())

    fun forBackgroundTasks(): Executor = mBackgroundTasks

    companion object {
        private val sInstance by lazy { BlitzDefaultExecutorSupplier() }

        @JvmStatic
        fun getInstance(): BlitzDefaultExecutorSupplier = sInstance
    }
}
