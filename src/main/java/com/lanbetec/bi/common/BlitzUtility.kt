/*
 * Shared helpers: the logger, JSON writing, and "YES"/"NO" params read as booleans.
 */
package com.lanbetec.bi.common

import com.lanbetec.bi.blitzbi.BlitzLogger
import com.lanbetec.bi.networking.BlitzDI
import com.lanbetec.bi.networking.BlitzParser

object BlitzUtility {
    fun getLogger(): BlitzLogger = BlitzDI.createBlitzLogger()

    /** "" when the map can't be written as JSON. */
    fun getJsonStringFromDictionary(map: Map<String, Any>): String {
        return try {
            BlitzParser.getInstance().getmGson().toJson(map)
        } catch (e: Exception) {
            getLogger().w("[BlitzBi]", "Error while writing JSON", e)
            ""
        }
    }
}

fun String.getBoolValue(): Boolean = equals("YES", ignoreCase = true)
