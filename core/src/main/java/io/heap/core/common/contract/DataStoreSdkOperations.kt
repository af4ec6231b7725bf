package io.heap.core.common.contract

import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.transform.TransformableEvent
import java.util.Date

/**
 * New users are inserted with markAsSent and markIdentityAsSent false by default, so they remain
 * pending upload.
 */
interface DataStoreSdkOperations {

    /**
     * Inserts the user if it does not already exist.
     */
    fun createNewUserIfNeeded(environmentId: String, userId: String, identity: String?, creationDate: Date, markAsSent: Boolean = false, markIdentityAsSent: Boolean = false)

    /**
     * With insertSessionMessage set to false, the session is created without storing
     * sessionMessage as a pending message.
     */
    fun createSessionIfNeeded(environment: EnvironmentStateProtos.EnvironmentState, userId: String, sessionId: String, timestamp: Date, sessionMessage: CommonProtos.SessionInfo, transformableEvent: TransformableEvent, insertSessionMessage: Boolean = true)

    /**
     * Writes the identity only when the user has none, so an existing identity is kept.
     */
    fun setIdentityIfNull(environmentId: String, userId: String, identity: String)

    /**
     * Inserts a [TrackProtos.Message] as a pending message
     */
    fun insertPendingMessage(environmentId: String, userId: String, sessionId: String, timestamp: Date, messageBuilder: TrackProtos.Message.Builder, transformableEvent: TransformableEvent)

    /**
     * Inserts a user property. Overwrites an existing property when necessary
     */
    fun insertOrUpdateUserProperty(environmentId: String, userId: String, name: String, value: String)

    /**
     * Sets the maximum size of the database
     */
    fun setMaximumDatabaseSize(maximumDatabaseSize: Long)

    interface Provider {
        val dataStoreSdkOperations: DataStoreSdkOperations
    }
}
