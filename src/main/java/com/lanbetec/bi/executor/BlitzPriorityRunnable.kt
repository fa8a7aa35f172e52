/*
 * A background task that the executor runs before tasks of lower priority.
 */
package com.lanbetec.bi.executor

import com.lanbetec.bi.executor.enums.BlitzPriority

abstract class BlitzPriorityRunnable(private val priority: BlitzPriority) : Runnable, Comparable<BlitzPriorityRunnable> {
    override fun compareTo(other: BlitzPriorityRunnable): Int = other.priority.compareTo(priority)
}
