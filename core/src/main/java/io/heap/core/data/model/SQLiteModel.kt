/*
 * Lets models insert themselves into SQLite and be rebuilt from cursor rows by a Factory.
 */
package io.heap.core.data.model

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

interface SQLiteModel {
  fun writeToDb(db: SQLiteDatabase): Boolean

  interface Factory {
    fun fromCursor(cursor: Cursor): SQLiteModel
  }
}
