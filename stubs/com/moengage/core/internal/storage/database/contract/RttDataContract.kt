/*
 * Stand-in for the MoEngage core SDK, which no registry serves: the columns of DEVICE_TRIGGERS.
 */
package com.moengage.core.internal.storage.database.contract

object RttDataContract {
    object RttEntity {
        @JvmField
        val PROJECTION = arrayOf(
            "_id", "campaign_id", "event_name", "status", "expiry_time", "last_show_time", "show_count"
        )
        const val DEFAULT_SORT_ORDER = "_id ASC"
    }
}
