/*
 * Passes stop-recording update results and the source and bridge collections to
 * heapApi.handleChanges.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.state.model.UpdateResults
import java.util.Date

internal class StopRecordingAction(
  private val heapApi: HeapApiImpl,
  private val updateResults: UpdateResults,
  private val currentSources: Map<String, Source>,
  private val currentRuntimeBridges: List<RuntimeBridge>
) : () -> Unit {
  /**
   * Date() is read when invoke runs, so the timestamp marks execution, not construction.
   */
  override fun invoke() = heapApi.handleChanges(
    updateResults,
    Date(),
    currentSources,
    currentRuntimeBridges,
    null
  )
}
