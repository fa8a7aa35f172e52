/*
 * Priorities of background tasks, lowest first.
 */
package com.lanbetec.bi.executor.enums

enum class BlitzPriority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
