package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge

/**
 * Notify registered [RuntimeBridge] instances that the recording has been stopped.
 *
 * @param bridge the [RuntimeBridge] to notify.
 */
internal suspend fun stopBridgeRecording(bridge: RuntimeBridge) {
    /**
     * Notify the [RuntimeBridge]s that have registered that the recording has stopped.
     */
    bridge.onStopRecording()
}
