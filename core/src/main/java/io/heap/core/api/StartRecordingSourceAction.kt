package io.heap.core.api

import io.heap.core.api.plugin.contract.Source
import io.heap.core.state.model.State

// Notifies a single source that recording has started with the state's options.
internal class StartRecordingSourceAction(
  private val entry: Map.Entry<String, Source>,
  private val state: State
) {
  /**
   * Uses the options of the state given at construction, not later state.
   */
  suspend fun run() = entry.value.onStartRecording(state.options)
}
