/*
 * Keeps user properties in a SQLite table, one row per property name, environment and user, with a
 * flag telling whether the value has been sent. writeToDb stores a value only when that exact name
 * and value are not already present, and every stored value starts unsent. markUserPropertyAsSent
 * then sets the flag, but only for the value that was actually sent. Factory rebuilds a
 * UserProperty from a cursor row, turning the 0 or 1 flag back into a Boolean.
 */
package io.heap.core.data.model

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import io.heap.core.common.bail.HeapException
import io.heap.core.logs.HeapLogger

/**
 *  User properties are stored locally in a lookup table.
 *
 *  Any property that has been sent will have the `hasBeenSent`
 *  field set to `true`, whereas any property that has not been sent
 *  will have the value `false`.
 */
data class UserProperty(
    val name: String,
    val environmentId: String,
    val userId: String,
    val value: String,
    val hasBeenSent: Boolean = false
): SQLiteModel {

    companion object {

        const val TABLE_NAME = "user_properties"

        const val NAME = "name"
        const val ENVIRONMENT_ID = "environment_id"
        const val USER_ID = "user_id"
        const val VALUE = "value"
        const val HAS_BEEN_SENT = "has_been_sent"

        fun columns(): Array<String> = arrayOf(
            NAME,
            ENVIRONMENT_ID,
            USER_ID,
            VALUE,
            HAS_BEEN_SENT
        )

        /**
         * The DEFAULT 0 leaves a row unsent when the flag column is omitted. The primary key
         * excludes the value, so a property keeps a single current value per user.
         */
        fun createTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS "$TABLE_NAME" (
                    "$NAME" TEXT NOT NULL,
                    "$ENVIRONMENT_ID" TEXT NOT NULL,
                    "$USER_ID" TEXT NOT NULL,
                    "$VALUE" TEXT NOT NULL,
                    "$HAS_BEEN_SENT" INTEGER DEFAULT 0,
                    PRIMARY KEY("$NAME", "$ENVIRONMENT_ID", "$USER_ID"),
                    FOREIGN KEY("$ENVIRONMENT_ID", "$USER_ID")
                        REFERENCES "users"("$ENVIRONMENT_ID", "$USER_ID")
                            ON DELETE CASCADE
                            ON UPDATE NO ACTION
                );
                """.trimIndent()
            )
        }

        /**
         * Matching on the value as well as the key means that if a newer value replaced the row
         * after sending started, the newer value stays unsent and will be picked up again.
         */
        fun markUserPropertyAsSent(db: SQLiteDatabase, environmentId: String, userId: String, name: String, value: String) {
            val values = ContentValues().apply {
                put(HAS_BEEN_SENT, true)
            }

            db.update(
                TABLE_NAME,
                values,
                "$ENVIRONMENT_ID=? AND $USER_ID=? AND $NAME=? AND $VALUE=?",
                arrayOf(environmentId, userId, name, value)
            )
        }

    }

    object Factory: SQLiteModel.Factory {
        override fun fromCursor(cursor: Cursor): SQLiteModel {
            val name = cursor.getString(cursor.getColumnIndexOrThrow(NAME))
            val environmentId = cursor.getString(cursor.getColumnIndexOrThrow(ENVIRONMENT_ID))
            val userId = cursor.getString(cursor.getColumnIndexOrThrow(USER_ID))
            val value = cursor.getString(cursor.getColumnIndexOrThrow(VALUE))
            // Any stored number other than 1 reads as not sent.
            val hasBeenSent = cursor.getInt(cursor.getColumnIndexOrThrow(HAS_BEEN_SENT)) == 1

            return UserProperty(
                name,
                environmentId,
                userId,
                value,
                hasBeenSent
            )
        }
    }

    override fun writeToDb(db: SQLiteDatabase): Boolean {
        val values = ContentValues().apply {
            put(NAME, name)
            put(ENVIRONMENT_ID, environmentId)
            put(USER_ID, userId)
            put(VALUE, value)
            // A new or replacing value always starts unsent, even when an older value of the same
            // property had already been sent.
            put(HAS_BEEN_SENT, false)
        }

        // SQL errors are non-fatal and report a failed write; anything else is rethrown.
        return db.runCatching {
            // A nonzero count means the identical name and value are already stored, so nothing is
            // written and any sent flag is preserved.
            if (DatabaseUtils.queryNumEntries(
                    this,
                    TABLE_NAME,
                    "$NAME=? AND $ENVIRONMENT_ID=? AND $USER_ID=? AND $VALUE=?",
                    arrayOf(name, environmentId, userId, value)
                ) == 0L
            ) {
                // REPLACE handles a changed value for an existing key. For example, a stored row
                // ("plan", env, user, "free", sent) followed by a write of "pro" counts 0 matches,
                // deletes the old row and inserts "pro" as unsent.
                val id = insertWithOnConflict(
                    TABLE_NAME,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )

                id != -1L

            } else {
                // The result for an identical existing value is false, so callers cannot tell this
                // case from a failed insert.
                HeapLogger.trace("Encountered an error while inserting user property.")
                false
            }
        }.getOrElse { exception ->
            if (exception !is SQLException) {
                throw HeapException("Unexpected error writing user properties to database.", exception)
            }
            false
        }
    }
}
