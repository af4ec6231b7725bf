/*
 * Keeps one row per environment, user and session in a SQLite table, recording when that session
 * last saw an event. Companion functions create the table, delete or update one row, and fetch the
 * least recently active session. Factory turns a cursor row back into a Session, and writeToDb
 * inserts one. Dates are stored as epoch milliseconds and rebuilt with Date(long) on read.
 */
package io.heap.core.data.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.Date

data class Session(
    val environmentId: String,
    val userId: String,
    val sessionId: String,
    val lastEventDate: Date
): SQLiteModel {

    companion object{

        const val TABLE_NAME = "sessions"

        const val ENVIRONMENT_ID = "environment_id"
        const val USER_ID = "user_id"
        const val SESSION_ID = "session_id"
        const val LAST_EVENT_DATE = "last_event_date"

        /**
         * Returns the four column names in the same order as the constructor parameters.
         */
        fun columns(): Array<String> = arrayOf(
            ENVIRONMENT_ID,
            USER_ID,
            SESSION_ID,
            LAST_EVENT_DATE
        )

        /**
         * IF NOT EXISTS makes repeated calls harmless, and the composite primary key allows at
         * most one row per session. The declared cascade lets a deleted users row take its
         * sessions with it.
         */
        fun createTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS "$TABLE_NAME" (
                    "$ENVIRONMENT_ID" TEXT NOT NULL,
                    "$USER_ID" TEXT NOT NULL,
                    "$SESSION_ID" TEXT NOT NULL,
                    "$LAST_EVENT_DATE" INTEGER NOT NULL,
                    PRIMARY KEY ("$ENVIRONMENT_ID", "$USER_ID", "$SESSION_ID"),
                    FOREIGN KEY("$ENVIRONMENT_ID", "$USER_ID")
                        REFERENCES "users"("$ENVIRONMENT_ID", "$USER_ID")
                            ON DELETE CASCADE
                            ON UPDATE NO ACTION
                );
            """.trimIndent()
            )
        }

        /**
         * Returns the count of removed rows. Because the key columns form the primary key, that
         * count is 0 or 1.
         */
        fun delete(db: SQLiteDatabase, environmentId: String, userId: String, sessionId: String): Int {
            return db.delete(
                TABLE_NAME,
                "$ENVIRONMENT_ID=? AND $USER_ID=? AND $SESSION_ID=?",
                arrayOf(environmentId, userId, sessionId)
            )
        }

        /**
         * The update count is discarded, so a session that has no row yet is silently left
         * unchanged.
         */
        fun updateLastEventDate(db: SQLiteDatabase, environmentId: String, userId: String, sessionId: String, date: Date) {
            val values = ContentValues().apply {
                put(LAST_EVENT_DATE, date.time)
            }
            db.update(
                TABLE_NAME,
                values,
                "$ENVIRONMENT_ID=? AND $USER_ID=? AND $SESSION_ID=?",
                arrayOf(environmentId, userId, sessionId)
            )
        }

        fun getOldestSession(db: SQLiteDatabase): Session {
            // Ascending order on the millisecond timestamp with a limit of "1" yields the session
            // whose last event is earliest. For example, rows at 1000 and 5000 return the one at
            // 1000.
            db.query(TABLE_NAME, null, "", arrayOf(), null, null, "$LAST_EVENT_DATE ASC", "1").use {
                it.moveToNext()
                return Factory.fromCursor(it) as Session
            }
        }
    }

    object Factory: SQLiteModel.Factory {
        override fun fromCursor(cursor: Cursor): SQLiteModel {
            val environmentId = cursor.getString(cursor.getColumnIndexOrThrow(ENVIRONMENT_ID))
            val userId = cursor.getString(cursor.getColumnIndexOrThrow(USER_ID))
            val sessionId = cursor.getString(cursor.getColumnIndexOrThrow(SESSION_ID))
            // Reads the stored millisecond value; for example, 1000 becomes a Date one second
            // after the epoch.
            val lastEventDate = cursor.getLong(cursor.getColumnIndexOrThrow(LAST_EVENT_DATE)).let {
                Date(it)
            }

            return Session(
                environmentId,
                userId,
                sessionId,
                lastEventDate
            )
        }
    }

    override fun writeToDb(db: SQLiteDatabase): Boolean {
        val values = ContentValues().apply {
            put(ENVIRONMENT_ID, environmentId)
            put(USER_ID, userId)
            put(SESSION_ID, sessionId)
            put(LAST_EVENT_DATE, lastEventDate.time)
        }

        // insert reports failure as -1, for example on a duplicate primary key, and that becomes
        // false here.
        return db.insert(TABLE_NAME, null, values) != -1L
    }
}
