/*
 * Stores tracked messages in a SQLite table until they are read back and removed. writeToDb
 * serializes the payload and rejects it if it is larger than the size limit. Otherwise it inserts
 * the payload with its environment, user and session ids, and SQLite assigns the sequence number.
 * getPendingMessages reads one session's rows in sequence order, rebuilding each through Factory,
 * and deletePendingMessages removes rows by those sequence numbers. createTable must run before
 * any of these.
 */
package io.heap.core.data.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.logs.HeapLogger

data class PendingMessage(
  val environmentId: String,
  val userId: String,
  val sessionId: String,
  val payload: Message,
  val sequenceNumber: Long = -1,
) : SQLiteModel {
  /**
   * Returns false when the serialized payload exceeds PAYLOAD_SIZE_LIMIT or when insert reports
   * failure with -1. sequenceNumber is never written, so the table's autoincrement key supplies
   * it.
   */
  override fun writeToDb(db: SQLiteDatabase): Boolean {
    val bytes = payload.toByteArray()
    if (bytes.size > PAYLOAD_SIZE_LIMIT) {
      HeapLogger.warn("An event was dropped because it was too large.")
      HeapLogger.debug {
        "The message size (${bytes.size} bytes) exceeded the maximum allowed size ($PAYLOAD_SIZE_LIMIT bytes)."
      }

      return false
    }

    val values = ContentValues().apply {
      put(ENVIRONMENT_ID, environmentId)
      put(USER_ID, userId)
      put(SESSION_ID, sessionId)
      put(PAYLOAD, bytes)
    }

    return db.insert(TABLE_NAME, null, values) != -1L
  }

  object Factory : SQLiteModel.Factory {
    override fun fromCursor(cursor: Cursor): SQLiteModel {
      val environmentId = cursor.getString(cursor.getColumnIndexOrThrow(ENVIRONMENT_ID))
      val userId = cursor.getString(cursor.getColumnIndexOrThrow(USER_ID))
      val sessionId = cursor.getString(cursor.getColumnIndexOrThrow(SESSION_ID))
      // The blob was produced by payload.toByteArray() in writeToDb, so parsing it rebuilds the
      // same message.
      val payload = Message.parseFrom(cursor.getBlob(cursor.getColumnIndexOrThrow(PAYLOAD)))
      val sequenceNumber = cursor.getLong(cursor.getColumnIndexOrThrow(SEQUENCE_NUMBER))

      return PendingMessage(environmentId, userId, sessionId, payload, sequenceNumber)
    }
  }

  companion object {
    // Read once from payloadSizeLimit on first use.
    val PAYLOAD_SIZE_LIMIT by lazy { payloadSizeLimit }

    /**
     * Must be set before the first size check, since PAYLOAD_SIZE_LIMIT keeps whatever value this
     * holds at that moment; the default is 786432 bytes.
     */
    var payloadSizeLimit: Long = 768L * 1024L

    const val TABLE_NAME = "pending_messages"
    private const val SEQUENCE_NUMBER = "sequence_number"
    const val ENVIRONMENT_ID = "environment_id"
    const val USER_ID = "user_id"
    const val SESSION_ID = "session_id"
    const val PAYLOAD = "payload"

    fun columns() =
      arrayOf(SEQUENCE_NUMBER, ENVIRONMENT_ID, USER_ID, SESSION_ID, PAYLOAD)

    /**
     * The foreign key ties each message to a sessions row with the same three ids, and ON DELETE
     * CASCADE removes the messages when that row is deleted.
     */
    fun createTable(db: SQLiteDatabase) {
      db.execSQL("""
        CREATE TABLE IF NOT EXISTS "$TABLE_NAME" (
            "$SEQUENCE_NUMBER" INTEGER PRIMARY KEY AUTOINCREMENT,
            "$ENVIRONMENT_ID" TEXT NOT NULL,
            "$USER_ID" TEXT NOT NULL,
            "$SESSION_ID" TEXT NOT NULL,
            "$PAYLOAD" BLOB NOT NULL,
            FOREIGN KEY ("$ENVIRONMENT_ID", "$USER_ID", "$SESSION_ID")
                REFERENCES "sessions"(
                        "$ENVIRONMENT_ID",
                        "$USER_ID",
                        "$SESSION_ID"
                    )
                    ON DELETE CASCADE
                    ON UPDATE NO ACTION
        );
        """.trimIndent())
    }

    /**
     * Returns at most limit messages for the given session, oldest sequence number first.
     */
    fun getPendingMessages(
      db: SQLiteDatabase,
      environmentId: String,
      userId: String,
      sessionId: String,
      limit: Int,
    ): List<PendingMessage> {
      val pendingMessages = ArrayList<PendingMessage>()
      db.query(
        TABLE_NAME,
        null,
        "$ENVIRONMENT_ID=? AND $USER_ID=? AND $SESSION_ID=?",
        arrayOf(environmentId, userId, sessionId),
        null,
        null,
        "$SEQUENCE_NUMBER ASC",
        limit.toString(),
      ).use {
        while (it.moveToNext()) {
          pendingMessages.add(Factory.fromCursor(it) as PendingMessage)
        }

        it.close()
      }
      return pendingMessages
    }

    /**
     * Builds one placeholder per id, e.g. [4, 7] gives "IN (?, ?)" with arguments "4" and "7", and
     * returns the number of deleted rows.
     */
    fun deletePendingMessages(db: SQLiteDatabase, identifiers: List<Long>): Int {
      val inPlaceholders = identifiers.joinToString(prefix = "(", postfix = ")") { "?" }
      return db.delete(TABLE_NAME,
        """
                $SEQUENCE_NUMBER IN $inPlaceholders
                """.trimIndent(),
        identifiers.map { it.toString() }.toTypedArray())
    }
  }
}
