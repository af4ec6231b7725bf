/*
 * Persists users, user properties, sessions and queued track messages in a local SQLite database
 * and hands them back for upload and pruning. One instance, built lazily by the nested Provider,
 * serves the SDK, uploader and prune interfaces and listens for bail events. Every public
 * operation except setting the size cap is synchronized on the instance and first checks that the
 * database is still open. Once onBail closes it, those methods return nothing or an empty list.
 * Before each message insert, an optional size cap evicts whole sessions, oldest first, measuring
 * size after a VACUUM.
 */
package io.heap.core.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp

import io.heap.core.common.bail.Bailer
import io.heap.core.common.contract.DataStorePruneService
import io.heap.core.common.contract.DataStoreSdkOperations
import io.heap.core.common.contract.DataStoreUploaderOperations
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.model.UserToUpload
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.data.model.PendingMessage
import io.heap.core.data.model.Session
import io.heap.core.data.model.User
import io.heap.core.data.model.UserProperty
import io.heap.core.logs.HeapLogger
import io.heap.core.transform.TransformableEvent

import java.util.Date

/**
 * Row-level work is handed to the User, Session, PendingMessage and UserProperty model helpers.
 * This class adds the locking, the open-database guard, session message assembly and the size cap.
 */
internal class DataStoreService(context: Context,
                                private val infoBuilder: InfoBuilder) : DataStoreSdkOperations,
    DataStoreUploaderOperations,
    DataStorePruneService,
    Bailer.Listener {

    /**
     * Opened once at construction and shared by every method. It is closed in onBail and not
     * reopened here, which is why each method re-checks isOpen.
     */
    internal val writableDb: SQLiteDatabase = HeapDBHelper(context).writableDatabase

    /**
     * Size cap in bytes; -1 means no cap, and setMaximumDatabaseSize maps any non-positive request
     * to -1.
     */
    private var maximumDatabaseSizeBytes: Long = -1

    @Synchronized
    override fun pruneOldData(activeEnvironmentId: String,
                              activeUserId: String,
                              activeSessionId: String,
                              minLastMessageDate: Date,
                              minUserCreationDate: Date): List<Pair<String, String>> {
        if (!writableDb.isOpen) {
            return emptyList()
        }
        // The result list comes straight from User.pruneDb; this method adds only the lock and the
        // open check.
        return User.pruneDb(writableDb,
                     activeEnvironmentId,
                     activeUserId,
                     activeSessionId,
                     minLastMessageDate,
                     minUserCreationDate)
    }

    @Synchronized
    override fun createNewUserIfNeeded(environmentId: String,
                                       userId: String,
                                       identity: String?,
                                       creationDate: Date,
                                       markAsSent: Boolean,
                                       markIdentityAsSent: Boolean) {
        if (!writableDb.isOpen) {
            return
        }
        val user =
            User(environmentId, userId, identity, markAsSent, markIdentityAsSent, creationDate)
        user.writeToDb(writableDb)
    }


    @Synchronized
    override fun createSessionIfNeeded(environment: EnvironmentStateProtos.EnvironmentState,
                                       userId: String,
                                       sessionId: String,
                                       timestamp: Date,
                                       sessionMessage: CommonProtos.SessionInfo,
                                       transformableEvent: TransformableEvent,
                                       insertSessionMessage: Boolean) {
        if (!writableDb.isOpen) {
            return
        }
        val session = Session(environment.envId,
                              userId,
                              sessionId,
                              timestamp)

        // The session-start message is queued only when writeToDb reports true and the caller
        // asked for it; a false result leaves the pending queue untouched.
        val insertSessionResult = session.writeToDb(writableDb)
        if (insertSessionResult && insertSessionMessage) {
            val message = TrackProtos.Message.newBuilder()
                                             .setId(sessionMessage.id)
                                             .setEnvId(environment.envId)
                                             .setUserId(userId)
                                             .run {
                                                 // Identity is optional in the environment state; the
                                                 // else branch returns the unchanged builder so the
                                                 // chain continues without an identity field.
                                                 if (environment.hasIdentity()) {
                                                     setIdentity(environment.identity)
                                                 } else {
                                                     this
                                                 }
                                             }
                                             .setSession(Empty.getDefaultInstance())
                                             .setSessionInfo(sessionMessage)
                                             .setTime(Timestamp.newBuilder().buildTimeFromDate(
                                                 timestamp))
                                             .setDevice(infoBuilder.deviceInfo)
                                             .setApplication(infoBuilder.applicationInfo)
                                             .setBaseLibrary(infoBuilder.baseLibraryInfo)
            // Goes through the same insert path as ordinary events, so the transform and size cap
            // also apply to the session message; the nested call re-enters the same monitor this
            // method already holds.
            insertPendingMessage(environment.envId,
                                 userId,
                                 sessionId,
                                 timestamp,
                                 message,
                                 transformableEvent)

        }
    }

    @Synchronized
    override fun setIdentityIfNull(environmentId: String,
                                   userId: String,
                                   identity: String) {
        if (!writableDb.isOpen) {
            return
        }
        User.setIdentityIfNull(writableDb,
                   environmentId,
                   userId,
                   identity)
    }

    @Synchronized
    override fun insertPendingMessage(environmentId: String,
                                      userId: String,
                                      sessionId: String,
                                      timestamp: Date,
                                      messageBuilder: TrackProtos.Message.Builder,
                                      transformableEvent: TransformableEvent) {
        if (!writableDb.isOpen) {
            return
        }

        // The transform runs on the builder before eviction and build(), so the stored payload is
        // the transformed message.
        transformableEvent.applyTo(messageBuilder)

        // Evict the oldest sessions until the database is below its size limit.
        if (maximumDatabaseSizeBytes != -1L) {
            var dbSize = dbSizeBytes
            // Example: with a cap of 1,000,000 bytes and page_size 4096, page_count 250 gives
            // 1,024,000 bytes, so the oldest session is deleted and the size measured again; the
            // loop stops once the size drops below the cap.
            while (dbSize >= maximumDatabaseSizeBytes) {
                val session = Session.getOldestSession(writableDb)
                // If the oldest remaining session has the same id as the one this message belongs
                // to, evicting it would delete that session, so the message is dropped instead.
                if (session.sessionId == sessionId) {
                    HeapLogger.warn("DB has reached maximum size ($maximumDatabaseSizeBytes bytes), and no session can be evicted. Rejecting message: $messageBuilder.")
                    return
                }
                deleteSession(session.environmentId, session.userId, session.sessionId)
                // Re-measured after each delete; every read of dbSizeBytes runs a VACUUM first.
                dbSize = dbSizeBytes
            }
        }
        val message = messageBuilder.build()
        val insertPendingMessageResult = PendingMessage(environmentId,
                                                        userId,
                                                        sessionId,
                                                        message).writeToDb(writableDb)
        // writeToDb's boolean decides whether the session's last-event date is advanced; a failed
        // insert leaves that date as it was.
        if (insertPendingMessageResult) {
            Session.updateLastEventDate(writableDb,
                              environmentId,
                              userId,
                              sessionId,
                              timestamp)
        }
    }

    @Synchronized
    override fun insertOrUpdateUserProperty(environmentId: String,
                                            userId: String,
                                            name: String,
                                            value: String) {
        if (!writableDb.isOpen) {
            return
        }
        val property = UserProperty(
            name,
            environmentId,
            userId,
            value
        )
        property.writeToDb(writableDb)
    }

    internal class Provider(private val context: Context,
                            private val infoBuilderProvider: InfoBuilder.Provider) :
        DataStorePruneService.Provider,
        DataStoreSdkOperations.Provider,
        DataStoreUploaderOperations.Provider {

        /**
         * Built on first access through any of the three interface getters, so all of them return
         * one shared instance that is registered with Bailer exactly once.
         */
        private val dataStoreService: DataStoreService by lazy {
            DataStoreService(context, infoBuilderProvider.infoBuilder).also {
                Bailer.addListener(it)
            }
        }

        override val dataStorePruneService: DataStorePruneService
            get() {
                return dataStoreService
            }

        override val dataStoreSdkOperations: DataStoreSdkOperations
            get() = dataStoreService

        override val dataStoreUploaderOperations: DataStoreUploaderOperations
            get() = dataStoreService
    }

    @Synchronized
    override fun getUsersToUpload(): List<UserToUpload> {
        if (!writableDb.isOpen) {
            return emptyList()
        }
        return User.getAllUsers(writableDb)
    }

    @Synchronized
    override fun getPendingMessages(environmentId: String,
                           userId: String,
                           sessionId: String,
                           limit: Int): List<Pair<Long, TrackProtos.Message>> {
        if (!writableDb.isOpen) {
            return emptyList()
        }
        val pendingMessages = PendingMessage.getPendingMessages(writableDb,
                                                                environmentId,
                                                                userId,
                                                                sessionId,
                                                                limit)
        // Each pair carries the row's sequence number next to its payload, in the order and count
        // PendingMessage.getPendingMessages returns.
        return pendingMessages.map {
            it.sequenceNumber to it.payload
        }
    }

    @Synchronized
    override fun setHasSentInitialUser(environmentId: String,
                                       userId: String) {
        if (!writableDb.isOpen) {
            return
        }
        User.markInitialUserAsSent(writableDb, environmentId, userId)
    }

    @Synchronized
    override fun setHasSentIdentity(environmentId: String, userId: String) {
        if (!writableDb.isOpen) {
            return
        }
        User.markIdentityAsSent(writableDb, environmentId, userId)
    }

    @Synchronized
    override fun setHasSentUserProperty(environmentId: String,
                               userId: String,
                               name: String,
                               value: String) {
        if (!writableDb.isOpen) {
            return
        }
        UserProperty.markUserPropertyAsSent(writableDb, environmentId, userId, name, value)
    }

    @Synchronized
    override fun deleteSentMessages(identifiers: List<Long>) {
        if (!writableDb.isOpen) {
            return
        }
        PendingMessage.deletePendingMessages(writableDb, identifiers)
    }

    @Synchronized
    override fun deleteUser(environmentId: String,
                   userId: String) {
        if (!writableDb.isOpen) {
            return
        }
        User.delete(writableDb, environmentId, userId)
    }

    @Synchronized
    override fun deleteSession(environmentId: String,
                      userId: String,
                      sessionId: String) {
        if (!writableDb.isOpen) {
            return
        }
        // Also called by the eviction loop in insertPendingMessage, which already holds the same
        // lock.
        Session.delete(writableDb,
             environmentId,
             userId,
             sessionId)
    }

    override fun setMaximumDatabaseSize(maximumDatabaseSize: Long) {
        // Zero or negative disables the cap; for example, 0 and -5 both store -1, while 1048576 is
        // kept as is. The debug log prints the requested value, not the stored one.
        maximumDatabaseSizeBytes = if (maximumDatabaseSize > 0) {
            maximumDatabaseSize
        } else {
            -1
        }
        HeapLogger.debug("Maximum size of database set to $maximumDatabaseSize bytes.")
    }

    val dbSizeBytes: Long
        get() {
            // VACUUM rebuilds the file and drops free pages, so page_count afterwards counts only
            // pages holding live data. Without it, deleted sessions would not lower the measured
            // size and the eviction loop could keep deleting.
            vacuumDb()
            val numPages =
                DatabaseUtils.longForQuery(writableDb, "PRAGMA page_count", null)
            val pageSize = DatabaseUtils.longForQuery(writableDb, "PRAGMA page_size", null)
            return pageSize * numPages
        }

    private fun vacuumDb() {
        writableDb.execSQL("VACUUM")
    }

    @Synchronized
    override fun onBail() {
        // Synchronized like the other operations, so the close cannot interleave with a running
        // query; the isOpen check makes a second bail a no-op.
        if (writableDb.isOpen) {
            writableDb.close()
        }
    }
}
