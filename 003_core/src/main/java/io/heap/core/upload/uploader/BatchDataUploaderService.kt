/*
 * Uploads data held in the local store to a capture server: per user an initial properties
 * message, an identity message and pending properties, then tracked messages per session in
 * batches. uploadEverything handles the user matching the environment state first, then every
 * other user, calling uploadUser and uploadSessionsForUser, which return a pair of (continue, a
 * 400 was seen). Any response other than 200 or 400 ends the pass with false, so unsent data stays
 * stored for a later pass, while a 400 marks or deletes the rejected data. The service keeps state
 * between passes: a rejected current user id, a rejected current session id and whether any
 * request was made.
 */
package io.heap.core.upload.uploader

import com.google.protobuf.Timestamp
import io.heap.core.common.contract.DataStoreUploaderOperations
import io.heap.core.common.contract.DataUploaderService
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.model.UserToUpload
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.IdentifyProtos.UserIdentification
import io.heap.core.common.proto.TrackProtos.MessageBatch
import io.heap.core.common.proto.UserPropertiesProtos.UserProperties
import io.heap.core.common.util.buildCurrentTime
import io.heap.core.common.util.toValueMap
import io.heap.core.logs.HeapLogger
import io.heap.core.upload.util.MessageUploader
import io.heap.core.upload.util.MessageUploader.RequestMetadata.Companion.fromUserToUpload
import java.net.HttpURLConnection
import java.net.URI

class BatchDataUploaderService(private val infoBuilder: InfoBuilder, private val baseUri: URI) : DataUploaderService {
    /**
     * Set when the current user's initial upload gets a 400; while that user stays current,
     * uploadEverything skips its user and session uploads, and the user is also excluded from the
     * loop over other users.
     */
    private var badUserId: String? = null
    /**
     * Set when a batch for the active session gets a 400; uploadSessionsForUser then skips that
     * session while it stays active, and it is never in the remaining-sessions list either, so its
     * stored messages are neither sent nor deleted.
     */
    private var badSessionId: String? = null

    /**
     * Set by every request attempt regardless of its response; it only selects which completion
     * message is logged.
     */
    private var didUploadData = false

    companion object {
        const val identifyRoute = "/api/capture/v2/identify"
        const val addUserPropertiesRoute = "/api/capture/v2/add_user_properties"
        const val trackRoute = "/api/capture/v2/track"
        /**
         * Maximum messages fetched and sent per track request; uploadSession pages until a fetch
         * is empty, e.g. 250 pending messages go as 100, 100 and 50, and a fourth, empty fetch
         * ends the loop.
         */
        const val PENDING_MESSAGE_LIMIT = 100
    }

    override fun uploadEverything(
        dataStore: DataStoreUploaderOperations,
        environmentState: EnvironmentState
    ): Boolean {
        didUploadData = false
        var didEncounter400 = false
        val usersToUpload = dataStore.usersToUpload
        // The current user is the stored user whose environment id and user id both match the
        // environment state.
        val currentUser = usersToUpload.find {
            it.environmentId == environmentState.envId && it.userId == environmentState.userId
        }

        if (currentUser != null) {
            // Upload the current user first
            if (currentUser.userId != badUserId) {
                // Make sure the user to be uploaded was not rejected in the past
                val userUploadResult = uploadUser(dataStore, environmentState, currentUser)

                // In each pair, second reports a 400 and first says whether the pass may continue;
                // a 400 is accumulated but does not stop the pass.
                didEncounter400 = didEncounter400 || userUploadResult.second
                if (!userUploadResult.first) {
                    HeapLogger.warn("A server issue was encountered while uploading. Heap will try again later.")
                    // Returning here leaves every other user untouched in the store for the next
                    // pass.
                    return false
                }

                // Unlike the other users, the current user is not deleted after its sessions
                // upload, because it is still active.
                val result = uploadSessionsForUser(dataStore, environmentState, currentUser)

                didEncounter400 = didEncounter400 || result.second
                if (!result.first) {
                    HeapLogger.warn("A server issue was encountered while uploading. Heap will try again later.")
                    return false
                }
            }
        }

        // The current user is excluded by both ids, so it is never uploaded twice, even when it
        // was skipped as badUserId.
        val filteredUsersToUpload = usersToUpload.filterNot {
            it.userId == currentUser?.userId && it.environmentId == currentUser?.environmentId
        }

        // Now upload the rest of the users
        for (user in filteredUsersToUpload) {
            val result = uploadUser(dataStore, environmentState, user)

            didEncounter400 = didEncounter400 || result.second
            if (!result.first) {
                HeapLogger.warn("A server issue was encountered while uploading. Heap will try again later.")
                return false
            }

            val sessionUploadResult = uploadSessionsForUser(dataStore, environmentState, user)
            didEncounter400 = didEncounter400 || sessionUploadResult.second
            if (!sessionUploadResult.first) {
                HeapLogger.warn("A server issue was encountered while uploading. Heap will try again later.")
                return false
            } else {
                // A user is deleted only after both its user data and all its sessions were
                // handled without a server error.
                dataStore.deleteUser(user.environmentId, user.userId)
            }
        }

        // A seen 400 takes precedence over the plain success message; with no request at all only
        // a trace is logged.
        if (didEncounter400) {
            HeapLogger.info("All pending data has been uploaded. Some invalid data has been discarded.")
        } else if (didUploadData) {
            HeapLogger.info("All pending data has been uploaded.")
        } else {
            HeapLogger.trace("Uploader completed operation with no data.")
        }

        return true
    }

    private fun uploadUser(
        dataStore: DataStoreUploaderOperations,
        environmentState: EnvironmentState,
        user: UserToUpload
    ): Pair<Boolean, Boolean> {
        // Decides whether a 400 on the initial upload deletes the user or only records it in
        // badUserId.
        val isCurrentUser = environmentState.userId == user.userId && environmentState.envId == user.environmentId

        if (user.needsInitialUpload) {
            // The initial message carries an empty property map together with device, application
            // and library info.
            val initialUploadMessage = UserProperties.newBuilder()
                .setEnvId(user.environmentId)
                .setUserId(user.userId)
                .putAllProperties(mapOf())
                .setInitialDevice(infoBuilder.deviceInfo)
                .setInitialApplication(infoBuilder.applicationInfo)
                .setLibrary(infoBuilder.baseLibraryInfo)
                .build()

            val responseCode = MessageUploader.uploadMessage(
                baseUri.resolve(addUserPropertiesRoute).toURL(), initialUploadMessage, fromUserToUpload(user)
            )
            didUploadData = true

            when (responseCode) {
                // On a 400 a non-current user is deleted from the store, while the current user is
                // remembered instead; either way identity and pending properties are skipped and
                // the pass continues.
                HttpURLConnection.HTTP_BAD_REQUEST -> {
                    // If we receive a 400 error, discard the data.
                    if (!isCurrentUser) {
                        dataStore.deleteUser(user.environmentId, user.userId)
                    } else {
                        badUserId = user.userId
                    }
                    return true to true
                }
                // Only a 200 records the initial upload as sent; any other code stops the pass
                // without changing the store.
                HttpURLConnection.HTTP_OK -> dataStore.setHasSentInitialUser(user.environmentId, user.userId)
                else -> return false to false
            }
        }

        var didEncounter400 = false
        if (user.needsIdentityUpload) {
            val identityUploadMessage = UserIdentification.newBuilder()
                .setEnvId(user.environmentId)
                .setUserId(user.userId)
                .setIdentity(user.identity)
                .setTime(buildCurrentTime(Timestamp.newBuilder()))
                .setLibrary(infoBuilder.baseLibraryInfo)
                .build()

            val responseCode = MessageUploader.uploadMessage(
                baseUri.resolve(identifyRoute).toURL(), identityUploadMessage, fromUserToUpload(user)
            )
            didUploadData = true

            when (responseCode) {
                // A 400 is treated like a 200 here: the identity is recorded as sent so a rejected
                // identity is not retried, and only the 400 flag differs.
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_BAD_REQUEST -> {
                    // If we receive a 400 error, discard the data.
                    if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        didEncounter400 = true
                    }
                    dataStore.setHasSentIdentity(user.environmentId, user.userId)
                }
                else -> return false to false
            }
        }

        // Pending properties follow the same rule: on 200 or 400 each key and value is recorded as
        // sent, and any other code stops before anything is marked.
        if (user.pendingUserProperties.isNotEmpty()) {
            val pendingUploadMessage = UserProperties.newBuilder()
                .setEnvId(user.environmentId)
                .setUserId(user.userId)
                .putAllProperties(user.pendingUserProperties.toValueMap())
                .setInitialDevice(infoBuilder.deviceInfo)
                .setInitialApplication(infoBuilder.applicationInfo)
                .setLibrary(infoBuilder.baseLibraryInfo)
                .build()

            val responseCode = MessageUploader.uploadMessage(
                baseUri.resolve(addUserPropertiesRoute).toURL(), pendingUploadMessage, fromUserToUpload(user)
            )
            didUploadData = true

            when (responseCode) {
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_BAD_REQUEST -> {
                    if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        didEncounter400 = true
                    }
                    user.pendingUserProperties.forEach {
                        dataStore.setHasSentUserProperty(user.environmentId, user.userId, it.key, it.value)
                    }
                }
                else -> return false to false
            }
        }

        return true to didEncounter400
    }

    private fun uploadSessionsForUser(
        dataStore: DataStoreUploaderOperations,
        environmentState: EnvironmentState,
        user: UserToUpload
    ): Pair<Boolean, Boolean> {
        var didEncounter400 = false

        // Upload data for current session first
        val currentSessionId = user.sessionIds.find { it == environmentState.activeSession?.id }
        // activeSession may be null, in which case no session id matches and no session is treated
        // as current.
        if (currentSessionId != null && currentSessionId != badSessionId) {
            val result = uploadSession(dataStore, user, currentSessionId, true)

            didEncounter400 = didEncounter400 || result.second
            if (!result.first) {
                return false to false
            }
        }

        // Filters by the active session id, so the current session is left out even when it was
        // skipped above.
        val remainingSessions = user.sessionIds.filterNot {
            it == environmentState.activeSession?.id
        }

        // Now upload data for remaining session(s)
        for (sessionId in remainingSessions) {
            val result = uploadSession(dataStore, user, sessionId, false)

            didEncounter400 = didEncounter400 || result.second
            if (!result.first) {
                return false to false
            }
        }

        return true to didEncounter400
    }

    private fun uploadSession(
        dataStore: DataStoreUploaderOperations,
        user: UserToUpload,
        sessionId: String,
        isCurrentSession: Boolean
    ): Pair<Boolean, Boolean> {
        var didEncounter400 = false
        // Each iteration fetches up to PENDING_MESSAGE_LIMIT messages as pairs, whose first is
        // used to delete and whose second is the event sent.
        while (true) {
            val pendingMessages = dataStore.getPendingMessages(
                user.environmentId,
                user.userId,
                sessionId,
                PENDING_MESSAGE_LIMIT
            )

            if (pendingMessages.isEmpty()) {
                break
            }

            val builtMsgBatch = MessageBatch
                .newBuilder()
                .addAllEvents(pendingMessages.map { it.second })
                .build()

            val responseCode = MessageUploader.uploadMessage(
                baseUri.resolve(trackRoute).toURL(), builtMsgBatch, fromUserToUpload(user)
            )
            didUploadData = true

            when (responseCode) {
                // Messages are deleted only after a 200, so after a server error the same batch is
                // fetched and resent on the next pass.
                HttpURLConnection.HTTP_OK -> dataStore.deleteSentMessages(pendingMessages.map { it.first })
                HttpURLConnection.HTTP_BAD_REQUEST -> {
                    // If we receive a 400 error, discard the data.
                    didEncounter400 = true
                    // A rejected batch in the active session is remembered and left in the store;
                    // in another session the loop stops and the session, with any unsent messages,
                    // is deleted below.
                    if (isCurrentSession) {
                        badSessionId = sessionId
                        return true to true
                    }

                    break
                }
                else -> return false to false
            }
        }

        // Non-current sessions are deleted once drained or rejected; the active session stays in
        // the store because it can still receive messages.
        if (!isCurrentSession) {
            dataStore.deleteSession(user.environmentId, user.userId, sessionId)
        }

        return true to didEncounter400
    }

    class Provider : DataUploaderService.Provider {
        private var instance: DataUploaderService? = null

        /**
         * Each Provider creates one service on the first call and returns it afterwards; the
         * arguments of later calls are ignored.
         */
        override fun getDataUploaderService(infoBuilder: InfoBuilder, baseUri: URI): DataUploaderService {
            if (instance == null) {
                instance = BatchDataUploaderService(infoBuilder, baseUri)
            }

            return instance!!
        }
    }
}
