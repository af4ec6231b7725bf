/*
 * Holds mutable flags, all false by default, plus an optional last observed application version;
 * one method folds three of the flags into a single yes/no answer.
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
    var alreadyRecording: Boolean = false,
) {
    /**
     * True when sessionCreated, versionChanged or sourcePageviewTracked is set; the other flags
     * never affect the result.
     */
    fun willTriggerEventCreation(): Boolean {
        return sessionCreated ||
                versionChanged ||
                sourcePageviewTracked
    }
}
