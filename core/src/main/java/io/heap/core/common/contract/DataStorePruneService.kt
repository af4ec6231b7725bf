/*
 * Contract for pruning old stored data, given the active environment, user and session IDs and two
 * cutoff dates, plus a provider that exposes an implementation.
 */
package io.heap.core.common.contract

import java.util.Date

interface DataStorePruneService {
  /**
   * Removes old user data
   */
  fun pruneOldData(activeEnvironmentId: String, activeUserId: String, activeSessionId: String, minLastMessageDate: Date, minUserCreationDate: Date): List<Pair<String, String>>

  interface Provider {
    val dataStorePruneService: DataStorePruneService
  }
}
