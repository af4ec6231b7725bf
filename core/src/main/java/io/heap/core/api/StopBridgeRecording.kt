package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge

/**
 * Notify registered [RuntimeBridge] instances that the recording has been stopped.
 *
 * @param it the [RuntimeBridge] being manipulated by this transform.
 */
internal suspend fun stopBridgeRecording(it: RuntimeBridge) {
    /**
     * Notify the [RuntimeBridge]s that have registered that the recording has stopped.
     */
    it.onStopRecording()
}
