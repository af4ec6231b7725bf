/*
 * Opens the SDK's SQLite database at schema version 1. The user, user property, session and
 * pending message tables are created when the database is first created, and foreign key
 * enforcement is turned on for writable connections.
 */
package io.heap.core.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import io.heap.core.data.model.PendingMessage
import io.heap.core.data.model.Session
import io.heap.core.data.model.User
import io.heap.core.data.model.UserProperty
import io.heap.core.logs.HeapLogger

internal class HeapDBHelper(context: Context) : SQLiteOpenHelper(context,
                                                                 Constants.DB_NAME,
                                                                 null,
                                                                 Constants.DB_VERSION) {

    object Constants {
        const val DB_VERSION = 1
        const val DB_NAME: String = "io.heap.db"
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        if (!db.isReadOnly) {
            // SQLite leaves foreign key enforcement off on each new connection, so it is switched
            // on every time a writable connection opens.
            db.execSQL("PRAGMA foreign_keys=ON;")
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        User.createTable(db)
        UserProperty.createTable(db)
        Session.createTable(db)
        PendingMessage.createTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        HeapLogger.trace("Heap DB onUpgrade is not supported.")
    }
}
