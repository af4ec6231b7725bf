/*
 * Stores one serialized EnvironmentState for each environment id as a private app file. Loads run
 * on the caller's thread, while saves and deletes are handed to a job runner. All file access
 * holds one lock shared by every instance, so loads, saves and deletes through this class never
 * overlap. Provider lazily creates a single service and returns it each time.
 */
package io.heap.core.state.store

import android.content.Context
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.HeapException
import io.heap.core.common.contract.StateStoreService
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.util.JobRunnerService
import io.heap.core.logs.HeapLogger
import java.io.IOException

internal class FileStateStoreService(
  private val context: Context
) : StateStoreService {
  class Provider(private val context: Context) : StateStoreService.Provider {
    private val fileStateStoreService by lazy { FileStateStoreService(context) }

    override val stateStoreService: StateStoreService
      get() = fileStateStoreService
  }

  private val saveStateRunner = JobRunnerService().also { Bailer.addListener(it) }

  override fun loadEnvironmentState(environmentId: String): EnvironmentState? {
    try {
      synchronized(fileLock) {
        context.openFileInput(getFileNameForEnvId(environmentId)).use {
          return EnvironmentState.parseFrom(it)
        }
      }
    } catch (ex: IOException) {
      // A missing file raises FileNotFoundException and bad proto bytes raise
      // InvalidProtocolBufferException, both IOExceptions, so either case is logged at debug level
      // and gives null.
      HeapLogger.debug("No environment state found for envId $environmentId", throwable = ex)
    }
    return null
  }

  override fun saveEnvironmentState(environmentState: EnvironmentState) {
    saveStateRunner.execute {
      try {
        synchronized(fileLock) {
          val envId = environmentState.envId
          // MODE_PRIVATE overwrites any earlier file for this id instead of appending to it.
          context.openFileOutput(getFileNameForEnvId(envId), Context.MODE_PRIVATE).use {
            it.write(environmentState.toByteArray())
          }
        }
      } catch (ex: IOException) {
        throw HeapException("Failed to save environment state.", ex)
      }
    }
  }

  override fun deleteEnvironmentState(environmentId: String) {
    saveStateRunner.execute {
      synchronized(fileLock) {
        context.deleteFile(getFileNameForEnvId(environmentId))
      }
    }
  }

  /**
   * Each id gets its own file; for example, id 123 maps to heap-state-123.
   */
  private fun getFileNameForEnvId(environmentId: String) = "heap-state-$environmentId"

  companion object {
    /**
     * Because it is in the companion, instances from separate Providers still lock on the same
     * object.
     */
    private val fileLock = Object()
  }
}
