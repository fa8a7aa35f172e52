package com.moengage.rtt.internal.model

/** Do-not-disturb window; -1 bounds mean none is set. */
data class DndTime(val startTime: Long, val endTime: Long)
