/*
 * Immutable environment, user and session IDs, returned or null by extendOrCreateSession.
 */
package io.heap.core.contentsquare

data class HeapGoldenTriplet(
        val environmentId: String,
        val userId: String,
        val sessionId: String
)
