/*
 * Asks a runtime bridge to stop recording, suspending until its handler finishes.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge

internal suspend fun stopRecordingBridge(
    bridge: RuntimeBridge
) = bridge.onStopRecording()
