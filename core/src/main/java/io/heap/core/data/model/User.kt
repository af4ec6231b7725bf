/*
 * Stores one row per user in the SQLite "users" table, keyed by environment id plus user id, and
 * records whether the initial user record and its identity have been uploaded. Factory turns a
 * cursor row into a User, and writeToDb inserts one. The companion holds the column names, the
 * schema, helpers that flip the sent flags or fill in a missing identity, getAllUsers, and
 * pruneDb. getAllUsers joins users with the sessions and user_properties tables to build
 * UserToUpload records. pruneDb removes old sessions and finished or stale users, always sparing
 * the active ones, and returns the keys of the users it deleted. createTable must run before any
 * other helper touches the table.
 */
package io.heap.core.data.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import io.heap.core.common.model.UserToUpload
import java.util.Date

/**
 * The two sent flags are stored as INTEGER 1 or 0, and creationDate is stored as epoch
 * milliseconds, so reads and the pruning queries compare against those encodings.
 */
data class User(
    val environmentId: String,
    val userId: String,
    val identity: String?,
    val hasSentUser: Boolean = false,
    val hasSentIdentity: Boolean = false,
    val creationDate: Date
) : SQLiteModel {

    object Factory : SQLiteModel.Factory {
        /**
         * Columns are looked up by name, so extra columns in the row are ignored and column order
         * does not matter, but a missing column makes getColumnIndexOrThrow throw; a flag counts
         * as true only when the stored integer is exactly 1.
         */
        override fun fromCursor(cursor: Cursor): SQLiteModel = User(
            environmentId = cursor.getString(cursor.getColumnIndexOrThrow(ENVIRONMENT_ID)),
            userId = cursor.getString(cursor.getColumnIndexOrThrow(USER_ID)),
            identity = if (cursor.isNull(cursor.getColumnIndexOrThrow(IDENTITY))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndexOrThrow(IDENTITY))
            },
            hasSentUser = cursor.getInt(cursor.getColumnIndexOrThrow(HAS_SENT_USER)) == 1,
            hasSentIdentity = cursor.getInt(cursor.getColumnIndexOrThrow(HAS_SENT_IDENTITY)) == 1,
            creationDate = Date(cursor.getLong(cursor.getColumnIndexOrThrow(CREATION_DATE)))
        )
    }

    /**
     * SQLiteDatabase.insert returns -1 on error, which includes a row with the same environment id
     * and user id already existing, so a duplicate yields false rather than replacing the stored
     * row.
     */
    override fun writeToDb(db: SQLiteDatabase): Boolean {
        val values = ContentValues().apply {
            put(ENVIRONMENT_ID, environmentId)
            put(USER_ID, userId)
            // A null identity is simply not put, so the column takes its NULL default, which
            // setIdentityIfNull and the identity checks in getAllUsers and pruneDb rely on.
            identity?.let {
                put(IDENTITY, identity)
            }
            // Boolean values are bound as 1 or 0, matching the == 1 test in Factory and the
            // has_sent_user=1 filters in pruneDb.
            put(HAS_SENT_USER, hasSentUser)
            put(HAS_SENT_IDENTITY, hasSentIdentity)
            put(CREATION_DATE, creationDate.time)
        }

        return db.insert(TABLE_NAME, null, values) != -1L
    }

    companion object {

        const val TABLE_NAME = "users"
        const val ENVIRONMENT_ID = "environment_id"
        const val USER_ID = "user_id"
        const val IDENTITY = "identity"
        const val HAS_SENT_USER = "has_sent_user"
        const val HAS_SENT_IDENTITY = "has_sent_identity"
        const val CREATION_DATE = "creation_date"

        /**
         * The order matches the schema in createTable, for use as a query projection.
         */
        fun columns(): Array<String> {
            return arrayOf(
                ENVIRONMENT_ID,
                USER_ID,
                IDENTITY,
                HAS_SENT_USER,
                HAS_SENT_IDENTITY,
                CREATION_DATE,
            )
        }

        /**
         * IF NOT EXISTS makes repeated calls harmless, and the composite primary key allows at
         * most one row per user id within an environment.
         */
        fun createTable(db: SQLiteDatabase) {
            db.execSQL("""
            CREATE TABLE IF NOT EXISTS "$TABLE_NAME" (
                "$ENVIRONMENT_ID" TEXT NOT NULL,
                "$USER_ID" TEXT NOT NULL,
                "$IDENTITY" TEXT,
                "$HAS_SENT_USER" INTEGER DEFAULT 0,
                "$HAS_SENT_IDENTITY" INTEGER DEFAULT 0,
                "$CREATION_DATE" INTEGER NOT NULL,
                PRIMARY KEY("$ENVIRONMENT_ID", "$USER_ID")
            );""".trimIndent())
        }

        /**
         * Returns the number of rows removed, which the primary key limits to 0 or 1.
         */
        fun delete(db: SQLiteDatabase, environmentId: String, userId: String): Int = db.delete(
            TABLE_NAME,
            "$ENVIRONMENT_ID=? AND $USER_ID=?",
            arrayOf(environmentId, userId)
        )

        /**
         * If no row matches, the update changes nothing and nothing reports it, because the row
         * count from update is discarded.
         */
        fun markIdentityAsSent(db: SQLiteDatabase, environmentId: String, userId: String) {
            val values = ContentValues().apply {
                put(HAS_SENT_IDENTITY, true)
            }
            db.update(
                TABLE_NAME,
                values,
                "$ENVIRONMENT_ID=? AND $USER_ID=?",
                arrayOf(environmentId, userId)
            )
        }

        fun markInitialUserAsSent(db: SQLiteDatabase, environmentId: String, userId: String) {
            val values = ContentValues().apply {
                put(HAS_SENT_USER, true)
            }
            db.update(
                TABLE_NAME,
                values,
                "$ENVIRONMENT_ID=? AND $USER_ID=?",
                arrayOf(environmentId, userId)
            )
        }

        /**
         * The IS NULL condition makes the first identity stick: after "a" is stored, a later call
         * with "b" matches no row and leaves "a" in place.
         */
        fun setIdentityIfNull(
            db: SQLiteDatabase,
            environmentId: String,
            userId: String,
            identity: String
        ) {
            val values = ContentValues().apply {
                put(IDENTITY, identity)
            }
            db.update(
                TABLE_NAME,
                values,
                "$ENVIRONMENT_ID=? AND $USER_ID=? AND $IDENTITY IS NULL",
                arrayOf(environmentId, userId)
            )
        }

        /**
         * Builds the result in three passes: users with their sessions, then unsent-property
         * candidates, then one UserToUpload per user; the maps are keyed by the (environment id,
         * user id) pair so rows from the two queries line up.
         */
        fun getAllUsers(db: SQLiteDatabase): List<UserToUpload> {
            // Each query result row is uniquely identified by its user's environment and user id.
            // Storing the query results in objects that are associated with their user's unique id
            // makes it easier to associate records from the different queries with each other.
            val users = mutableMapOf<Pair<String, String>, User>()
            val sessions = mutableMapOf<Pair<String, String>, List<Long>>()
            val userProperties = mutableMapOf<Pair<String, String>, MutableList<UserProperty>>()

            // Get the user info and associated sessions.
            db.rawQuery(
                """
                SELECT users.*,
                    group_concat(session_id) AS session_ids
                FROM users
                LEFT JOIN sessions
                ON users.environment_id=sessions.environment_id
                    AND users.user_id=sessions.user_id group by users.environment_id, users.user_id;
                """.trimIndent(),
                emptyArray()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // The query selects users.*, so Factory finds every users column and ignores
                    // the extra session_ids column.
                    val user = Factory.fromCursor(cursor) as User
                    val sessionIdsIndex = cursor.getColumnIndexOrThrow("session_ids")
                    // With the LEFT JOIN, a user without sessions still yields one row whose
                    // group_concat is NULL, which becomes an empty list.
                    val sessionIds = if (cursor.isNull(sessionIdsIndex)) {
                        emptyList()
                    } else {
                        // group_concat joins the ids with commas, so "12,15" becomes [12, 15].
                        cursor.getString(sessionIdsIndex).split(",").map { it.toLong() }
                    }
                    val userPrimaryKey = getUserPrimaryKey(user)
                    users[userPrimaryKey] = user
                    sessions[userPrimaryKey] = sessionIds
                }
                cursor.close()
            }

            // Get user properties.
            db.rawQuery(
                """
                SELECT users.environment_id,
                    users.user_id,
                    user_properties.*
                FROM users
                INNER JOIN user_properties
                ON users.environment_id=user_properties.environment_id
                    AND users.user_id=user_properties.user_id;
                """.trimIndent(),
                emptyArray()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // UserProperty.Factory reads the user_properties columns; the INNER JOIN drops
                    // properties whose user row no longer exists.
                    val userProperty = UserProperty.Factory.fromCursor(cursor) as UserProperty
                    val id = Pair(userProperty.environmentId, userProperty.userId)
                    // Groups the properties by owning user, creating the list on first sight of
                    // that key.
                    userProperties.getOrPut(id) { mutableListOf() }.add(userProperty)
                }
                cursor.close()
            }

            // Construct the users to upload.
            val usersToUpload: MutableList<UserToUpload> = mutableListOf()
            // Every user row yields an entry, even one with nothing to send, so callers must check
            // the needs flags and the pending map themselves.
            for ((id, user) in users.entries) {
                val sessionIdsForUser = sessions[id] ?: listOf()
                // When two unsent properties share a name, associate keeps the one seen later in
                // the cursor.
                val userPropertiesForUser = userProperties[id] ?: listOf()

                // Map the names of unsent user properties to their values.
                val pendingUserProperties = userPropertiesForUser
                    .filter { !it.hasBeenSent }
                    .associate { it.name to it.value }

                // Create a UserToUpload object.
                val userToUpload = UserToUpload(
                    environmentId = user.environmentId,
                    userId = user.userId,
                    identity = user.identity,
                    needsInitialUpload = !user.hasSentUser,
                    needsIdentityUpload = (user.identity != null && !user.hasSentIdentity),
                    pendingUserProperties = pendingUserProperties,
                    sessionIds = sessionIdsForUser.map { it.toString() }
                )
                // needsIdentityUpload is false for a user without an identity, whatever
                // hasSentIdentity says.
                usersToUpload.add(userToUpload)
            }
            return usersToUpload
        }

        // A user is identified by its environment id and user id.
        private fun getUserPrimaryKey(user: User) = Pair(user.environmentId, user.userId)

        /**
         * Runs four deletions in order: sessions whose last_event_date is before
         * minLastMessageDate, sessions with no pending messages, finished users, then old users.
         * The session deletions come first so the user queries' "no sessions" checks see them.
         * Only the exact active environment, user and session triple is spared among sessions, so
         * the active user's other sessions can go. Each user SELECT repeats the WHERE of the
         * DELETE that follows it, so the returned pairs name exactly the rows removed. A user
         * taken in the first user pass is gone before the second SELECT, so no pair is listed
         * twice.
         */
        fun pruneDb(
            db: SQLiteDatabase,
            activeEnvironmentId: String,
            activeUserId: String,
            activeSessionId: String,
            minLastMessageDate: Date,
            minUserCreationDate: Date,
        ): List<Pair<String, String>> {
            // Prune sessions that haven't had events since some minimum time.
            db.delete(
                "sessions",
                """
                last_event_date < ${minLastMessageDate.time}
                    AND NOT (environment_id=? AND user_id=? AND session_id=?)
                """.trimIndent(),
                arrayOf(activeEnvironmentId, activeUserId, activeSessionId)
            )

            // Prune sessions without pending messages.
            db.delete(
                "sessions",
                """
                NOT (environment_id=? AND user_id=? AND session_id=?)
                    AND NOT EXISTS (
                        SELECT 1 FROM pending_messages
                        WHERE pending_messages.session_id=sessions.session_id
                            AND pending_messages.user_id=sessions.user_id
                            AND pending_messages.environment_id=sessions.environment_id
                    )
                """.trimIndent(),
                arrayOf(activeEnvironmentId, activeUserId, activeSessionId)
            )

            // Prune users that 1) Don't have any properties that need to be sent, 2) have sent all
            // of their identity info, and 3) don't have associated sessions.
            val prunedUsers = mutableListOf<Pair<String, String>>()
            // Collects the keys before the matching delete at the next step, since the rows can no
            // longer be read afterwards.
            db.rawQuery(
                """
                SELECT ${User.ENVIRONMENT_ID}, ${User.USER_ID} FROM ${User.TABLE_NAME}
                    WHERE NOT (${User.ENVIRONMENT_ID}=? AND ${User.USER_ID}=?)
                        AND ${User.HAS_SENT_USER}=1
                        AND (${User.IDENTITY} IS NULL OR ${User.HAS_SENT_IDENTITY}=1)
                        AND NOT EXISTS (
                            SELECT 1 FROM user_properties
                                WHERE ${User.TABLE_NAME}.${User.ENVIRONMENT_ID}=user_properties.environment_id
                                    AND ${User.TABLE_NAME}.${User.USER_ID}=user_properties.user_id
                                    AND user_properties.has_been_sent=0
                        )
                        AND NOT EXISTS (
                            SELECT 1 FROM sessions
                                WHERE ${User.TABLE_NAME}.${User.ENVIRONMENT_ID}=sessions.environment_id
                                    AND ${User.TABLE_NAME}.${User.USER_ID}=sessions.user_id
                        )
                """.trimIndent(),
                arrayOf(activeEnvironmentId, activeUserId)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // The bare column names resolve because the SELECT lists exactly these two
                    // columns.
                    val environmentId =
                        cursor.getString(cursor.getColumnIndexOrThrow(User.ENVIRONMENT_ID))
                    val userId = cursor.getString(cursor.getColumnIndexOrThrow(User.USER_ID))
                    prunedUsers.add(Pair(environmentId, userId))
                }
            }
            // Same condition as the SELECT above, so the rows deleted are the ones just recorded.
            db.delete(
                User.TABLE_NAME,
                """
                NOT (${User.ENVIRONMENT_ID}=? AND ${User.USER_ID}=?)
                    AND ${User.HAS_SENT_USER}=1
                    AND (${User.IDENTITY} IS NULL OR ${User.HAS_SENT_IDENTITY}=1)
                    AND NOT EXISTS (
                        SELECT 1 FROM user_properties
                            WHERE ${User.TABLE_NAME}.${User.ENVIRONMENT_ID}=user_properties.environment_id
                                AND ${User.TABLE_NAME}.${User.USER_ID}=user_properties.user_id
                                AND user_properties.has_been_sent=0
                    )
                    AND NOT EXISTS (
                        SELECT 1 FROM sessions
                            WHERE ${User.TABLE_NAME}.${User.ENVIRONMENT_ID}=sessions.environment_id
                                AND ${User.TABLE_NAME}.${User.USER_ID}=sessions.user_id
                    )
                """.trimIndent(),
                arrayOf(activeEnvironmentId, activeUserId)
            )

            // Prune users that 1) Say that they haven't sent their initial user info or 2)
            // don't have associated sessions, and 3) were created before some minimum time ago.
            db.rawQuery(
                """
                SELECT ${User.ENVIRONMENT_ID}, ${User.USER_ID} FROM ${User.TABLE_NAME}
                    WHERE NOT (${User.ENVIRONMENT_ID}=? AND ${User.USER_ID}=?)
                        AND ${User.CREATION_DATE} < ${minUserCreationDate.time}
                        AND (
                            ${User.HAS_SENT_USER}=0
                            OR NOT EXISTS (
                                SELECT 1 FROM sessions
                                    WHERE ${User.TABLE_NAME}.${User.ENVIRONMENT_ID}=sessions.environment_id
                                        AND ${User.TABLE_NAME}.${User.USER_ID}=sessions.user_id
                            )
                        )
                """.trimIndent(),
                arrayOf(activeEnvironmentId, activeUserId)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Example: with minUserCreationDate at 2000 ms, a user created at 1000 ms with
                    // has_sent_user=0 is listed even if it still has sessions, while one created
                    // at 3000 ms is kept.
                    val environmentId =
                        cursor.getString(cursor.getColumnIndexOrThrow(User.ENVIRONMENT_ID))
                    val userId = cursor.getString(cursor.getColumnIndexOrThrow(User.USER_ID))
                    prunedUsers.add(Pair(environmentId, userId))
                }
            }
            // This pass does not consult user_properties, so a stale user is removed whatever its
            // property rows hold.
            db.delete(
                User.TABLE_NAME,
                """
                NOT (${User.ENVIRONMENT_ID}=? AND ${User.USER_ID}=?)
                    AND ${User.CREATION_DATE} < ${minUserCreationDate.time}
                    AND (
                        ${User.HAS_SENT_USER}=0
                        OR NOT EXISTS (
                            SELECT 1 FROM sessions
                                WHERE ${User.TABLE_NAME}.${User.ENVIRONMENT_ID}=sessions.environment_id
                                    AND ${User.TABLE_NAME}.${User.USER_ID}=sessions.user_id
                        )
                    )
                """.trimIndent(),
                arrayOf(activeEnvironmentId, activeUserId)
            )
            // Pairs are ordered first-pass users, then second-pass users, each in cursor order.
            return prunedUsers
        }
    }
}
