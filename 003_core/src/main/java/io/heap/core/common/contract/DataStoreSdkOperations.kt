package io.heap.core.common.contract

import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos

import java.util.Date

/**
 * This is an interface to allow SDK operations to be hidden from the rest of the SDK.
 */
interface DataStoreSdkOperations {
    /**
     * Create a [User] if it does not already exist in the database.
     *
     * @param environmentId the environment id for the database.
     * @param userId the user id to create.
     * @param identity identity associated with this user..
     * @param creationDate the creation date of the user.
     */
    fun createNewUserIfNeeded(environmentId: String, userId: String, identity: String?, creationDate: Date)

    /**
     * Create a [Session] if it does not already exist in the database.
     *
     * @param environment the environment state.
     * @param userId the id of the user that has the session.
     * @param sessionId the id of the session.
     * @param timestamp the creation date of the session.
     * @param sessionMessage a session info message to be sent with this session.
     */
    fun createSessionIfNeeded(environment: EnvironmentStateProtos.EnvironmentState, userId: String, sessionId: String, timestamp: Date, sessionMessage: TrackProtos.SessionInfo)

    /**
     * Set, iff null, the identity for a [User].
     *
     * @param environmentId the environment id for the database.
     * @param userId the user id for the identity.
     * @param identity the identity to set.
     */
    fun setIdentityIfNull(environmentId: String, userId: String, identity: String)

    /**
     * Insert a pending message into the database.
     *
     * @param environmentId the environment id of the message.
     * @param userId the user id of the message.
     * @param sessionId the session id of the message.
     * @param timestamp the creation date (user time) of the pending message.
     * @param message the message content.
     */
    fun insertPendingMessage(environmentId: String, userId: String, sessionId: String, timestamp: Date, message: TrackProtos.Message)

    /**
     * Insert or update a user property.
     *
     * @param environmentId the environment id for the database.
     * @param userId the user id for the property.
     * @param name the name of the property.
     * @param value the value of the property.
     */
    fun insertOrUpdateUserProperty(environmentId: String, userId: String, name: String, value: String)

    /**
     * A provider for [DataStoreSdkOperations].
     */
    interface Provider {
        /**
         * @return the [DataStoreSdkOperations] handler.
         */
        val dataStoreSdkOperations: DataStoreSdkOperations
    }
}
