/*
 * Stores a Map<String, Any> in a Room column as JSON text and reads it back, using the shared Gson
 * from BlitzParser. Null or empty text and malformed JSON both read back as an empty map. A map
 * that fails to serialize is written as an empty string, which also reads back as an empty map.
 */
package com.lanbetec.bi.db.converters

import androidx.room.TypeConverter
import com.lanbetec.bi.networking.BlitzDI
import com.lanbetec.bi.networking.BlitzParser
import com.google.gson.reflect.TypeToken

class BlitzConverters {
    private val mBlitzLogger by lazy { BlitzDI.createBlitzLogger() }

    @TypeConverter
    internal fun mapToEntity(value: String?): Map<String, Any> {
        if (value.isNullOrEmpty()) return mapOf()
        return try {
            // An anonymous TypeToken subclass keeps the generic Map type at runtime, which Gson
            // needs to build the right map type.
            val mapType = object : TypeToken<Map<String, Any>>() {}.type
            BlitzParser.getInstance().getmGson().fromJson(value, mapType)
        } catch (e: Exception) {
            mBlitzLogger.w("[BlitzBi]", "Error while converting Map to Entity", e)
            mapOf()
        }
    }


    @TypeConverter
    internal fun mapToDatabase(value: Map<String, Any>): String {
        return try {
            BlitzParser.getInstance().getmGson().toJson(value)
        } catch (e: Exception) {
            mBlitzLogger.w("[BlitzBi]", "Error while converting Map to Database", e)
            ""
        }
    }

}
