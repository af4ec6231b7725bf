/*
 * Mutable flags recording what a state update produced, plus the last observed application
 * version.
 */
package io.heap.core.state.model

import io.heap.core.common.proto.CommonProtos

data class Outcomes(
    var recordingStarted: Boolean = false,
    var recordingStopped: Boolean = false,
    var userCreated: Boolean = false,
    var sessionCreated: Boolean = false,
    var identitySet: Boolean = false,
    var sourcePageviewTracked: Boolean = false,
    var versionChanged: Boolean = false,
    var lastObservedVersion: CommonProtos.ApplicationInfo? = null,
    var sessionResumed: Boolean = false,
    var sessionComesFromContentsquare: Boolean = false,
    var receivedMetadata: Boolean = false,
) {
    /**
     * True if any of sessionCreated, versionChanged or sourcePageviewTracked is set; other flags,
     * such as identitySet, never affect it.
     */
    fun willTriggerEventCreation() = sessionCreated || versionChanged || sourcePageviewTracked
}
