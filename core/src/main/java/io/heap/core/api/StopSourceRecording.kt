package io.heap.core.api

import io.heap.core.api.plugin.contract.Source

/**
 * Notify registered [Source] instances that the recording has been stopped.
 *
 * @param sourceEntry the registered name and [Source] to stop.
 */
internal suspend fun stopSourceRecording(sourceEntry: Map.Entry<String, Source>) {
    /**
     * Notify the [Source] providers that have registered that the recording has stopped.
     */
    sourceEntry.value.onStopRecording()
}
