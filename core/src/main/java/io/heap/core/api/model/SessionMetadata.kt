/*
 * Holds a session's id, user id and a nullable identity.
 */
package io.heap.core.api.model

data class SessionMetadata(val sessionId: String, val userId: String, val identity: String?)
