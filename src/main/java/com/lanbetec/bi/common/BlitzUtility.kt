/*
 * Shared helpers: the logger, JSON writing, and "YES"/"NO" params read as booleans.
 */
package com.lanbetec.bi.common

import com.lanbetec.bi.blitzbi.BlitzLogger
import com.lanbetec.bi.db.converters.BlitzConverters
import com.lanbetec.bi.networking.BlitzDI

object BlitzUtility {
    fun getLogger(): BlitzLogger = BlitzDI.createBlitzLogger()

    /** Written as the event column is: "" when the map can't be written as JSON. */
    fun getJsonStringFromDictionary(map: Map<String, Any>): String = BlitzConverters().mapToDatabase(map)
}

fun String.getBoolValue(): Boolean = equals("YES", ignoreCase = true)
