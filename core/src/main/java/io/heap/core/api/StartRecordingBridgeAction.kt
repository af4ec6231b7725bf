/*
 * Forwards the state's options to one runtime bridge's onStartRecording.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.state.model.State

internal class StartRecordingBridgeAction(
  private val bridge: RuntimeBridge,
  private val state: State
) {
  suspend fun run() = bridge.onStartRecording(state.options)
}
