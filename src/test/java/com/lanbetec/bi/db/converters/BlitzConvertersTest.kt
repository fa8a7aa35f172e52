/*
 * Checks BlitzConverters, which turns an event map into the JSON kept in the event column and back
 * again.
 */
package com.lanbetec.bi.db.converters

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlitzConvertersTest {
    private val converters = BlitzConverters()

    @Test
    fun mapRoundTrip() {
        val map = mapOf("eventName" to "level_up", "level" to 3.0, "tags" to listOf("a", "b"))
        assertEquals(map, converters.mapToEntity(converters.mapToDatabase(map)))
    }

    @Test
    fun malformedJsonGivesAnEmptyMap() {
        // Malformed JSON yields an empty map rather than an exception.
        assertEquals(emptyMap<String, Any>(), converters.mapToEntity("{\"eventName\": "))
    }
}
