/*
 * Checks a track call's event name and renews the session before tracking. It returns null after a
 * debug log for an empty name, a name too long, or no loaded environment. Otherwise it returns the
 * renewal results for the later actions.
 */
package io.heap.core.api

import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.State
import io.heap.core.state.model.UpdateResults
import java.util.Date

internal class UpdateResultsAction(
  private val event: String,
  private val heapApi: HeapApiImpl,
  private val timestamp: Date
) : () -> UpdateResults? {

  override fun invoke(): UpdateResults? {
    if (event.isEmpty()) {
      HeapLogger.debug("Event name is empty. Ignoring call to Heap.track.")
      return null
    }

    // String.length counts UTF-16 code units, so a name of 1024 passes and one of 1025 is
    // rejected.
    if (event.length > 1024) {
      HeapLogger.debug("Event name is too long, exceeds 1024 UTF-16 code units. Ignoring call to Heap.track.")
      return null
    }

    // renew the session if it has expired
    val updateResults = heapApi.stateManager.renewExpiredSession(extendIfNotExpired = true, timestamp = timestamp)

    // This check runs after renewal, so the session is renewed even when no environment ends up
    // loaded.
    if (heapApi.stateManager.currentState() == State.EMPTY) {
      HeapLogger.debug("No current environment loaded. Event will not be tracked.")
      return null
    }
    return updateResults
  }

}
