/*
 * The Room database of stored events and its DAO.
 */
package com.lanbetec.bi.db

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lanbetec.bi.db.converters.BlitzConverters
import com.lanbetec.bi.db.entity.BlitzBiEventEntity

@Dao
interface BlitzBiEventDao {
    /**
     * Returns the new row id, which BlitzBiEventDbHelper writes back onto the entity so that it
     * can be deleted later.
     */
    @Insert
    fun insert(event: BlitzBiEventEntity): Long

    /**
     * Ids are generated in increasing order, so this returns the oldest stored events first.
     */
    @Query("SELECT * FROM blitz_bi_events ORDER BY id")
    fun getAll(): List<BlitzBiEventEntity>

    /**
     * Room deletes by primary key, so each entity must carry the id it got from insert.
     */
    @Delete
    fun delete(events: List<BlitzBiEventEntity>)
}

@Database(entities = [BlitzBiEventEntity::class], version = 1, exportSchema = false)
@TypeConverters(BlitzConverters::class)
abstract class BlitzBiDatabase : RoomDatabase() {
    abstract fun eventDao(): BlitzBiEventDao

    companion object {
        /**
         * Both fields are only read and written inside the synchronized get, and they change
         * together.
         */
        private var sInstance: BlitzBiDatabase? = null
        private var sContext: Context? = null

        /** One database per application context, built on first use. */
        @Synchronized
        fun get(context: Context): BlitzBiDatabase {
            // A context that is not the very same object as the last one, such as a fresh test
            // application, builds a new instance in place of the old one.
            if (sInstance == null || sContext !== context) {
                // allowMainThreadQueries lets the DAO's blocking calls run on the main thread
                // instead of Room throwing there.
                sInstance = Room.databaseBuilder(context, BlitzBiDatabase::class.java, "blitz_bi_events.db")
                    .allowMainThreadQueries()
                    .build()
                sContext = context
            }
            return sInstance!!
        }
    }
}
