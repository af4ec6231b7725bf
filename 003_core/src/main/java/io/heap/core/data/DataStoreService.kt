/*
 * Wraps one writable SQLite database behind synchronized methods that the SDK, the uploader and
 * the pruner each reach through their own interface, so their reads and writes run one at a time
 * on one shared instance. Each method first checks that the database is still open and otherwise
 * returns nothing or an empty list, because onBail closes it when Bailer notifies its listeners.
 * Row work is delegated to User, Session, PendingMessage and UserProperty. Some writes chain: a
 * new session queues a session message, and a stored message advances its session's last event
 * date.
 */
package io.heap.core.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.heap.core.common.bail.Bailer
import io.heap.core.common.contract.DataStorePruneService
import io.heap.core.common.contract.DataStoreSdkOperations
import io.heap.core.common.contract.DataStoreUploaderOperations
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.model.UserToUpload
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.data.model.PendingMessage
import io.heap.core.data.model.Session
import io.heap.core.data.model.User
import io.heap.core.data.model.UserProperty
import java.util.Date

/**
 * Provides serialized read and append access to the data store.
 */
class DataStoreService(
    context: Context,
    private val infoBuilder: InfoBuilder
) : DataStoreSdkOperations, DataStoreUploaderOperations, DataStorePruneService, Bailer.Listener {

    /**
     * Hands out the same DataStoreService under all three interfaces, so pruning, SDK writes and
     * uploads share one database and one lock.
     */
    class Provider(
        private val context: Context,
        private val infoBuilderProvider: InfoBuilder.Provider
    ) : DataStorePruneService.Provider,
        DataStoreSdkOperations.Provider,
        DataStoreUploaderOperations.Provider {

        /**
         * Built on first access of any getter and registered with Bailer only then, so a bail
         * closes the database that every caller shares.
         */
        private val dataStoreService by lazy {
            DataStoreService(context, infoBuilderProvider.infoBuilder).also {
                Bailer.addListener(it)
            }
        }

        override val dataStorePruneService: DataStorePruneService
            get() = dataStoreService

        override val dataStoreSdkOperations: DataStoreSdkOperations
            get() = dataStoreService

        override val dataStoreUploaderOperations: DataStoreUploaderOperations
            get() = dataStoreService
    }

    /**
     * Opened when the service is constructed and kept open until onBail closes it, after which
     * every method below does nothing.
     */
    internal val writableDb: SQLiteDatabase = HeapDBHelper(context).writableDatabase

    @Synchronized
    override fun pruneOldData(
        activeEnvironmentId: String,
        activeUserId: String,
        activeSessionId: String,
        minLastMessageDate: Date,
        minUserCreationDate: Date
    ) {
        // Same guard as in every method: once bailed, calls return quietly instead of touching a
        // closed database.
        if (!writableDb.isOpen) return

        // Passes the active identifiers and both cutoff dates through unchanged; User.pruneDb
        // decides which rows go.
        User.pruneDb(
            writableDb,
            activeEnvironmentId,
            activeUserId,
            activeSessionId,
            minLastMessageDate,
            minUserCreationDate
        )
    }

    @Synchronized
    override fun createNewUserIfNeeded(
        environmentId: String,
        userId: String,
        identity: String?,
        creationDate: Date
    ) {
        if (!writableDb.isOpen) return

        // Only creationDate is passed by name; the other User fields take their defaults, and
        // writeToDb decides what happens if the user already exists.
        User(environmentId, userId, identity, creationDate = creationDate).writeToDb(writableDb)
    }

    @Synchronized
    override fun createSessionIfNeeded(
        environment: EnvironmentStateProtos.EnvironmentState,
        userId: String,
        sessionId: String,
        timestamp: Date,
        sessionMessage: TrackProtos.SessionInfo
    ) {
        if (!writableDb.isOpen) return

        // The session row is written first so the queued message below has a session to update.
        val insertSessionResult = Session(environment.envId, userId, sessionId, timestamp).writeToDb(writableDb)
        //Only add pending msgs if we successfully made a new Session.
        if (insertSessionResult) {
            // The message uses the session's own timestamp, so insertPendingMessage sets the
            // session's last event date to its start time.
            insertPendingMessage(
                environment.envId,
                userId, sessionId, timestamp,
                TrackProtos.Message.newBuilder().apply {
                    id = sessionMessage.id
                    envId = environment.envId
                    this.userId = userId
                    // session is set to an empty marker while sessionInfo carries the caller's
                    // session details.
                    session = Empty.getDefaultInstance()
                    sessionInfo = sessionMessage
                    // Fills a fresh Timestamp builder from the same Date used for the session row.
                    time = buildTimeFromDate(Timestamp.newBuilder(), timestamp)
                    // Device, application and base library info are read from infoBuilder at the
                    // moment the session is created.
                    device = infoBuilder.deviceInfo
                    application = infoBuilder.applicationInfo
                    baseLibrary = infoBuilder.baseLibraryInfo
                }.build()
            )
        }
    }

    @Synchronized
    override fun setIdentityIfNull(environmentId: String, userId: String, identity: String) {
        if (!writableDb.isOpen) return

        User.setIdentityIfNull(writableDb, environmentId, userId, identity)
    }

    @Synchronized
    override fun insertPendingMessage(
        environmentId: String,
        userId: String,
        sessionId: String,
        timestamp: Date,
        message: TrackProtos.Message
    ) {
        if (!writableDb.isOpen) return

        val insertPendingMessageResult = PendingMessage(environmentId, userId, sessionId, message).writeToDb(writableDb)
        // The last event date moves only when the message row was written, so a failed insert
        // leaves the session's date unchanged.
        if (insertPendingMessageResult) {
            Session.updateLastEventDate(writableDb, environmentId, userId, sessionId, timestamp)
        }
    }

    @Synchronized
    override fun insertOrUpdateUserProperty(
        environmentId: String,
        userId: String,
        name: String,
        value: String
    ) {
        if (!writableDb.isOpen) return

        UserProperty(name, environmentId, userId, value).writeToDb(writableDb)
    }

    @Synchronized
    override fun getUsersToUpload(): List<UserToUpload> {
        // After a bail the uploader sees no users and so has nothing to send.
        if (!writableDb.isOpen) return emptyList()

        return User.getAllUsers(writableDb)
    }

    @Synchronized
    override fun getPendingMessages(
        environmentId: String,
        userId: String,
        sessionId: String,
        limit: Int
    ): List<Pair<Long, TrackProtos.Message>> {
        if (!writableDb.isOpen) return emptyList()

        // Each payload is paired with its stored sequence number, the kind of identifier
        // deleteSentMessages takes.
        return PendingMessage.getPendingMessages(writableDb, environmentId, userId, sessionId, limit)
            .map { Pair(it.sequenceNumber, it.payload) }
    }

    @Synchronized
    override fun setHasSentInitialUser(environmentId: String, userId: String) {
        if (!writableDb.isOpen) return

        User.markInitialUserAsSent(writableDb, environmentId, userId)
    }

    @Synchronized
    override fun setHasSentIdentity(environmentId: String, userId: String) {
        if (!writableDb.isOpen) return

        User.markIdentityAsSent(writableDb, environmentId, userId)
    }

    @Synchronized
    override fun setHasSentUserProperty(environmentId: String, userId: String, name: String, value: String) {
        if (!writableDb.isOpen) return

        // Both name and value are passed, so the sent mark applies to that particular value of the
        // property.
        UserProperty.markUserPropertyAsSent(writableDb, environmentId, userId, name, value)
    }

    @Synchronized
    override fun deleteSentMessages(identifiers: List<Long>) {
        if (!writableDb.isOpen) return

        PendingMessage.deletePendingMessages(writableDb, identifiers)
    }

    @Synchronized
    override fun deleteUser(environmentId: String, userId: String) {
        if (!writableDb.isOpen) return

        User.delete(writableDb, environmentId, userId)
    }

    @Synchronized
    override fun deleteSession(environmentId: String, userId: String, sessionId: String) {
        if (!writableDb.isOpen) return

        Session.delete(writableDb, environmentId, userId, sessionId)
    }

    @Synchronized
    override fun onBail() {
        if (!writableDb.isOpen) return

        // Runs under the same lock, so it waits for any operation in progress; the open check
        // makes a repeated bail a no-op.
        writableDb.close()
    }
}
