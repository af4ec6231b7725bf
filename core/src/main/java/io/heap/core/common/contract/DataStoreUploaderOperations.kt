package io.heap.core.common.contract

import io.heap.core.common.model.UserToUpload
import io.heap.core.common.proto.TrackProtos

/**
 * Each pending message comes paired with a Long id, and deleteSentMessages takes those same ids.
 * The needsInitialUpload and needsIdentityUpload flags on UserToUpload correspond to
 * setHasSentInitialUser and setHasSentIdentity.
 */
interface DataStoreUploaderOperations {
    /**
     * Returns List of users who have pending data that needs to be uploaded
     */
    fun getUsersToUpload(): List<UserToUpload>

    /**
     * Returns List of [TrackProtos.Message]s that belong to this environment/user/session combination
     * @param limit maximum number to return
     */
    fun getPendingMessages(environmentId: String, userId: String, sessionId: String, limit: Int): List<Pair<Long, TrackProtos.Message>>

    /**
     * Marks the user as having been uploaded to Heap.
     */
    fun setHasSentInitialUser(environmentId: String, userId: String)

    /**
     * Marks the user's identity as having been uploaded.
     */
    fun setHasSentIdentity(environmentId: String, userId: String)

    /**
     * Marks all pending properties that match this name and value as having been successfully uploaded
     */
    fun setHasSentUserProperty(environmentId: String, userId: String, name: String, value: String)

    /**
     * Deletes the messages from the database
     */
    fun deleteSentMessages(identifiers: List<Long>)

    /**
     * Deletes the user from the database
     */
    fun deleteUser(environmentId: String, userId: String)

    /**
     * Deletes the session from the database
     */
    fun deleteSession(environmentId: String, userId: String, sessionId: String)

    interface Provider {
        val dataStoreUploaderOperations: DataStoreUploaderOperations
    }
}
