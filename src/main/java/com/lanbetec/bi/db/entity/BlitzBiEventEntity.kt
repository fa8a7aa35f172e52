/*
 * One stored analytics event; the map is kept as a JSON column through BlitzConverters.
 */
package com.lanbetec.bi.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "blitz_bi_events")
data class BlitzBiEventEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var event: Map<String, @JvmSuppressWildcards Any>? = null
)
