package io.heap.core.common.model

/**
 * A user with pending data, with identity and pending user properties at the top level
 */
data class UserToUpload(val environmentId: String,
                        val userId: String,
                        val identity: String?,
                        val needsInitialUpload: Boolean,
                        val needsIdentityUpload: Boolean,
                        val pendingUserProperties: Map<String, String> = emptyMap(),
                        val sessionIds: List<String> = emptyList())
