/*
 * Stops recording on a map entry's source, and the entry's string key is not used.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.Source

internal suspend fun stopRecordingEntry(
    entry: Map.Entry<String, Source>
) = entry.value.onStopRecording()
