/*
 * Stand-in for the MoEngage core SDK, which no registry serves: table operations over the SDK's
 * SQLite database.
 */
package com.moengage.core.internal.storage.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause

class DbAdapter internal constructor(val context: Context) {
    private val helper = DatabaseHelper(context)

    fun insert(table: String, values: ContentValues): Long =
        helper.writableDatabase.insert(table, null, values)

    fun bulkInsert(table: String, values: List<ContentValues>) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            values.forEach { db.insert(table, null, it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun update(table: String, values: ContentValues, where: WhereClause?): Int =
        helper.writableDatabase.update(table, values, where?.whereClause, where?.whereArgs)

    fun delete(table: String, where: WhereClause?): Int =
        helper.writableDatabase.delete(table, where?.whereClause, where?.whereArgs)

    fun query(table: String, params: QueryParams): Cursor? = helper.readableDatabase.query(
        table, params.column, params.whereClause?.whereClause, params.whereClause?.whereArgs,
        null, null, params.orderBy
    )
}

/**
 * Creates only the DEVICE_TRIGGERS table, at version 1, whereas MoEngage's own database helper
 * also holds the SDK's other tables.
 */
private class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "moengage_core.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE DEVICE_TRIGGERS (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT," +
                " event_name TEXT, status TEXT, expiry_time INTEGER, last_show_time INTEGER, show_count INTEGER)"
        )
    }

    /**
     * Empty in this stub, while MoEngage's own helper migrates its tables between versions.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
