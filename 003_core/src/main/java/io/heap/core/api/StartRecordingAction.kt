package io.heap.core.api

import io.heap.core.Options
import io.heap.core.state.model.UpdateResults
import java.util.Date
import kotlin.jvm.internal.Ref

internal class StartRecordingAction(
  private val updateResults: Ref.ObjectRef<UpdateResults>,
  private val heapApi: HeapApiImpl,
  private val envId: String,
  private val options: Options,
  private val timestamp: Date
) : () -> Unit {
  override fun invoke() {
    // Written to the shared ref so the caller can read the result after invoke returns.
    updateResults.element = heapApi.stateManager.start(envId, options, timestamp)
    // Copied now so the deferred handler sees the sources and bridges present at start, not later
    // changes.
    val currentSources = heapApi.sourceManager.currentSources.toMap()
    val currentRuntimeBridges = heapApi.sourceManager.currentRuntimeBridges.toList()

    // Handle the results of the state change on the data store executor.
    updateResults.element?.let {
      heapApi.dataStoreExecutor.execute {
        if (it.outcomes.recordingStarted && options.captureAdvertiserId) {
          // If recording was started, capture the ad id if it's enabled
          heapApi.infoBuilder.fetchAdvertiserId()
        }

        heapApi.handleChanges(
          it,
          timestamp,
          currentSources,
          currentRuntimeBridges
        )
      }
    }
  }
}
