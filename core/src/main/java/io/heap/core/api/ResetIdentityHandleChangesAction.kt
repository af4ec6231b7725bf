/*
 * Keeps the results of an identity reset, its timestamp and the source and bridge collections, and
 * passes them to heapApi.handleChanges when invoked.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.state.model.UpdateResults
import java.util.Date

internal class ResetIdentityHandleChangesAction(
  private val heapApi: HeapApiImpl,
  private val updateResults: UpdateResults,
  private val timestamp: Date,
  private val currentSources: Map<String, Source>,
  private val currentRuntimeBridges: List<RuntimeBridge>
) : () -> Unit {
  /**
   * The last argument is always null here.
   */
  override fun invoke() = heapApi.handleChanges(
    updateResults,
    timestamp,
    currentSources,
    currentRuntimeBridges,
    null
  )
}
