/*
 * Stores, lists and removes events in the database of BlitzBiService's context.
 */
package com.lanbetec.bi.db.helper

import com.lanbetec.bi.blitzbi.BlitzBiService
import com.lanbetec.bi.db.BlitzBiDatabase
import com.lanbetec.bi.db.entity.BlitzBiEventEntity

class BlitzBiEventDbHelper {
    private val mDao = BlitzBiDatabase.get(BlitzBiService.instance.context!!).eventDao()

    val allEvents: List<BlitzBiEventEntity>
        get() = mDao.getAll()

    /** Returns the stored entity with its new id. */
    fun insertEvent(event: Map<String, Any>): BlitzBiEventEntity {
        val entity = BlitzBiEventEntity(event = event)
        entity.id = mDao.insert(entity)
        return entity
    }

    fun removeEvents(events: List<BlitzBiEventEntity>) {
        mDao.delete(events)
    }
}
