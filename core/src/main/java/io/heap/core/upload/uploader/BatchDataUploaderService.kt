/*
 * Uploads a data store's pending user records and tracked events to capture endpoints, one pass
 * per uploadEverything call. The user matching the environment state goes first, then the others.
 * For each user, uploadUser sends initial properties, identity and pending properties, after which
 * uploadSessionsForUser sends the active session before the rest, and uploadSession pages messages
 * out in batches. The fields didUploadData and batchesRemaining are reset at the start of each
 * pass and shared by all helpers, so the batch cap spans every user and session. A reply other
 * than 200 or 400 stops the whole pass with false.
 */
package io.heap.core.upload.uploader

import com.google.protobuf.Timestamp
import io.heap.core.common.contract.DataStoreUploaderOperations
import io.heap.core.common.contract.DataUploaderService
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.model.UserToUpload
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.IdentifyProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.proto.UserPropertiesProtos
import io.heap.core.common.util.buildCurrentTime
import io.heap.core.common.util.toValueMap
import io.heap.core.logs.HeapLogger
import io.heap.core.upload.util.MessageUploader
import java.net.HttpURLConnection
import java.net.URI

class BatchDataUploaderService(private val infoBuilder: InfoBuilder, private val baseUri: URI) :
        DataUploaderService {
    companion object {
        /**
         * Each route is an absolute path, so baseUri.resolve replaces any path already on baseUri
         * with the route.
         */
        const val trackRoute = "/api/capture/v2/track"
        const val identifyRoute = "/api/capture/v2/identify"
        const val addUserPropertiesRoute = "/api/capture/v2/add_user_properties"
    }

    /**
     * The first call builds and caches a service, and later calls return that same instance and
     * ignore their infoBuilder and baseUri arguments.
     */
    class Provider : DataUploaderService.Provider {
        private var cachedDataUploaderService: DataUploaderService? = null

        override fun getDataUploaderService(infoBuilder: InfoBuilder, baseUri: URI): DataUploaderService =
                cachedDataUploaderService ?: BatchDataUploaderService(infoBuilder, baseUri).apply { cachedDataUploaderService = this }
    }

    /**
     * Set as soon as any request returns, whatever its status, so the final log can tell an empty
     * pass from a busy one.
     */
    private var didUploadData = false
    /**
     * Decremented once per track batch answered with 200 or 400; user messages do not count
     * against it.
     */
    private var batchesRemaining = 0

    override fun uploadEverything(
            dataStore: DataStoreUploaderOperations,
            environmentState: EnvironmentState,
            messageBatchSize: Int,
            maximumBatchCountPerUploadCycle: Int
    ): Boolean {
        didUploadData = false
        // Example: with a cap of 3, at most three track batches go out in this pass, summed over
        // all users and sessions.
        batchesRemaining = maximumBatchCountPerUploadCycle

        val usersToUpload = dataStore.getUsersToUpload()

        val currentUser = usersToUpload
                .firstOrNull { it.environmentId == environmentState.envId && it.userId == environmentState.userId }
        // Because && short-circuits, the current user's sessions are sent only after its user
        // messages succeed, and a failure here returns before any other user is tried.
        if (currentUser != null && !(uploadUser(dataStore, currentUser) &&
                        uploadSessionsForUser(dataStore, environmentState, currentUser, messageBatchSize))) {
            HeapLogger.warn("A server issue was encountered while uploading. Heap will try again later.")
            return false
        }

        val otherUsersToUpload = usersToUpload
                .filter { it.userId != currentUser?.userId || it.environmentId != currentUser?.environmentId }
        for (user in otherUsersToUpload) {
            if (!(uploadUser(dataStore, user) &&
                            uploadSessionsForUser(dataStore, environmentState, user, messageBatchSize))) {
                HeapLogger.warn("A server issue was encountered while uploading. Heap will try again later.")
                return false
            }
        }

        if (didUploadData) {
            HeapLogger.info("All pending data has been uploaded.")
        } else {
            HeapLogger.trace("Uploader completed operation with no data.")
        }

        // True does not mean the store is empty, because batches left over once the cap is hit
        // wait for the next pass.
        return true
    }

    private fun uploadUser(dataStore: DataStoreUploaderOperations, user: UserToUpload): Boolean {
        // The initial message carries an empty property map plus the device, application and
        // library info.
        if (user.needsInitialUpload) {
            val initialProperties = UserPropertiesProtos.UserProperties.newBuilder()
                    .setEnvId(user.environmentId)
                    .setUserId(user.userId)
                    .putAllProperties(emptyMap())
                    .setInitialDevice(infoBuilder.deviceInfo)
                    .setInitialApplication(infoBuilder.applicationInfo)
                    .setLibrary(infoBuilder.baseLibraryInfo)
                    .build()
            // A 400 is handled like a 200, so a message the server refuses is marked sent and
            // never retried. Any other code returns false and leaves the flag set for the next
            // pass.
            MessageUploader.uploadMessage(baseUri.resolve(addUserPropertiesRoute).toURL(), initialProperties,
                    MessageUploader.RequestMetadata.fromUserToUpload(user)).run {
                didUploadData = true
                when (this) {
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_BAD_REQUEST ->
                        dataStore.setHasSentInitialUser(user.environmentId, user.userId)
                    else -> return false
                }
            }
        }

        if (user.needsIdentityUpload) {
            val identityUploadMessage = IdentifyProtos.UserIdentification.newBuilder()
                    .setEnvId(user.environmentId)
                    .setUserId(user.userId)
                    .setIdentity(user.identity)
                    .setTime(Timestamp.newBuilder().buildCurrentTime())
                    .setLibrary(infoBuilder.baseLibraryInfo)
                    .setTimeOverride(true)
                    .build()
            MessageUploader.uploadMessage(baseUri.resolve(identifyRoute).toURL(), identityUploadMessage,
                    MessageUploader.RequestMetadata.fromUserToUpload(user)).run {
                didUploadData = true
                when (this) {
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_BAD_REQUEST ->
                        dataStore.setHasSentIdentity(user.environmentId, user.userId)
                    else -> return false
                }
            }
        }

        // All pending properties go in one message, and after success each key and value pair is
        // marked sent separately.
        if (user.pendingUserProperties.any()) {
            val properties = UserPropertiesProtos.UserProperties.newBuilder()
                    .setEnvId(user.environmentId)
                    .setUserId(user.userId)
                    .putAllProperties(user.pendingUserProperties.toValueMap())
                    .setInitialDevice(infoBuilder.deviceInfo)
                    .setInitialApplication(infoBuilder.applicationInfo)
                    .setLibrary(infoBuilder.baseLibraryInfo)
                    .build()
            MessageUploader.uploadMessage(baseUri.resolve(addUserPropertiesRoute).toURL(), properties,
                    MessageUploader.RequestMetadata.fromUserToUpload(user)).run {
                didUploadData = true
                when (this) {
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_BAD_REQUEST -> {
                        for ((key, value) in user.pendingUserProperties) {
                            dataStore.setHasSentUserProperty(user.environmentId, user.userId, key, value)
                        }
                    }
                    else -> return false
                }
            }
        }

        return true
    }

    private fun uploadSessionsForUser(
            dataStore: DataStoreUploaderOperations,
            environmentState: EnvironmentState,
            user: UserToUpload,
            messageBatchSize: Int
    ) : Boolean {
        val currentSessionId: String? =
                user.sessionIds.firstOrNull { it == environmentState.activeSession?.id }
        if (currentSessionId != null) {
            // Checking the budget before each session means that, once it is spent, the remaining
            // sessions are skipped and the method still returns true.
            if (batchesRemaining > 0 &&
                    !uploadSession(dataStore, user, currentSessionId, true, messageBatchSize)) {
                return false
            }
        }

        val otherSessionIds: List<String> =
                user.sessionIds.filter { it != environmentState.activeSession?.id }
        for (sessionId in otherSessionIds) {
            if (batchesRemaining > 0 &&
                    !uploadSession(dataStore, user, sessionId, false, messageBatchSize)) {
                return false
            }
        }

        return true
    }

    private fun uploadSession(
            dataStore: DataStoreUploaderOperations,
            user: UserToUpload,
            sessionId: String,
            isCurrentSession: Boolean,
            messageBatchSize: Int
    ): Boolean {
        while (batchesRemaining > 0) {
            // Each pair holds the id used for deletion first and the event proto second.
            val events = dataStore.getPendingMessages(user.environmentId, user.userId, sessionId, messageBatchSize)
            // Sent messages are deleted, so each fetch returns the next page. Example: 25 pending
            // messages, batch size 10 and budget 5 give pages of 10, 10 and 5, then an empty fetch
            // ends the loop with a budget of 2.
            if (events.isEmpty()) break
            val messageBatch = TrackProtos.MessageBatch.newBuilder()
                    .addAllEvents(events.map { it.second })
                    .setTimeOverride(true)
                    .build()
            MessageUploader.uploadMessage(baseUri.resolve(trackRoute).toURL(), messageBatch,
                    MessageUploader.RequestMetadata.fromUserToUpload(user)).run {
                didUploadData = true
                when (this) {
                    // Deletion happens only after a 200 or 400. If a later batch fails, earlier
                    // batches stay deleted while the failed one remains for retry.
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_BAD_REQUEST ->
                        dataStore.deleteSentMessages(events.map { it.first })
                    else -> return false
                }
            }
            batchesRemaining -= 1
        }

        // A non-zero budget means the loop ended on an empty fetch, so the session is drained. The
        // active session is always kept. If the budget hits zero exactly on the last page, the
        // session survives and is deleted on a later pass.
        if (!isCurrentSession && batchesRemaining != 0) {
            dataStore.deleteSession(user.environmentId, user.userId, sessionId)
        }

        return true
    }
}
