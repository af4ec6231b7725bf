package io.heap.core.api.plugin.util

import io.heap.core.api.contract.HeapApi
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date

/**
 * Holds on to information about sources [addSource], [removeSource] and information about
 * runtime bridges [addRuntimeBridge], [removeRuntimeBridge].
 *
 * This class is used as a staging area: registrations are recorded in order and later replayed
 * on a [HeapApi] using [replayRegistrationActions], after which the staged actions are cleared.
 */
internal class SourceHolder {
  /**
   * ADD carries a TempSource or TempRuntimeBridge; REMOVE carries a source name String or the
   * RuntimeBridge itself.
   */
  private enum class RegistrationAction { ADD, REMOVE }

  // To preserve order of registrations with ADD arg coming before or after REMOVE.
  // REMOVE string argument coming before or after ADD TempSource
  // REMOVE RuntimeBridge argument coming before or after ADD TempRuntimeBridge
  private val sourceAndRuntimeBridgeList = mutableListOf<Pair<RegistrationAction, Any>>()

  fun addSource(source: Source, isDefault: Boolean, timestamp: Date) {
    sourceAndRuntimeBridgeList.add(
      Pair(RegistrationAction.ADD, TempSource(source, isDefault, timestamp))
    )
  }

  /**
   * Only the name is recorded, so the removal matches whatever source has that name at replay
   * time.
   */
  fun removeSource(name: String) {
    sourceAndRuntimeBridgeList.add(Pair(RegistrationAction.REMOVE, name))
  }

  /**
   * The default timestamp is taken when the bridge is staged, not when it is replayed.
   */
  fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date = Date()) {
    sourceAndRuntimeBridgeList.add(
      Pair(RegistrationAction.ADD, TempRuntimeBridge(bridge, timestamp))
    )
  }

  fun removeRuntimeBridge(bridge: RuntimeBridge) {
    sourceAndRuntimeBridgeList.add(Pair(RegistrationAction.REMOVE, bridge))
  }

  /**
   * Actions replay in the order they were recorded, so an add followed by a remove of the same
   * source ends with it removed. Entries of any other type are skipped.
   */
  fun replayRegistrationActions(heapApi: HeapApi) {
    for ((action, data) in sourceAndRuntimeBridgeList) {
      when (action) {
        RegistrationAction.ADD -> {
          when (data) {
            is TempSource -> {
              heapApi.addSource(
                source = data.source,
                isDefault = data.isDefault,
                timestamp = data.timestamp
              )
            }
            is TempRuntimeBridge -> {
              heapApi.addRuntimeBridge(
                bridge = data.bridge,
                timestamp = data.timestamp
              )
            }
          }
        }
        RegistrationAction.REMOVE -> {
          when (data) {
            is String -> heapApi.removeSource(data)
            is RuntimeBridge -> heapApi.removeRuntimeBridge(data)
          }
        }
      }
    }
    // Cleared only after every action has run; if a HeapApi call throws, the staged actions stay
    // in the list.
    sourceAndRuntimeBridgeList.clear()
  }

  /**
   * Holds addSource() arguments.
   */
  private data class TempSource constructor(
    val source: Source,
    val isDefault: Boolean,
    val timestamp: Date
  )

  /**
   * Holds addRuntimeBridge() arguments.
   */
  private data class TempRuntimeBridge constructor(
    val bridge: RuntimeBridge,
    val timestamp: Date
  )
}
