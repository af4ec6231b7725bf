package io.heap.core.api

import io.heap.core.api.plugin.contract.Source

/**
 * Notify registered [Source] instances that the recording has been stopped.
 *
 * @param it the [Source] being manipulated by this transform.
 */
internal suspend fun stopSourceRecording(it: Map.Entry<String, Source>) {
    /**
     * Notify the [Source] providers that have registered that the recording has stopped.
     */
    it.value.onStopRecording()
}
