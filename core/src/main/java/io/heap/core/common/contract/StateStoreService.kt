package io.heap.core.common.contract

import io.heap.core.common.proto.EnvironmentStateProtos

/**
 * A null result from loadEnvironmentState means there is no saved state for that id. This is the
 * case on first use or after deleteEnvironmentState.
 */
interface StateStoreService {

  /**
   * Retrieves the Environment state if the user has already used this environment_id before.
   * Otherwise return null
   *
   * @param environmentId the user's environment_id
   *
   * @return EnvironmentState proto if state exists else null.
   */
  fun loadEnvironmentState(environmentId: String): EnvironmentStateProtos.EnvironmentState?

  /**
   * Persists the Environment state.
   *
   * @param environmentState state to persist.
   */
  fun saveEnvironmentState(environmentState: EnvironmentStateProtos.EnvironmentState)

  /**
   * Deletes the environment state.
   */
  fun deleteEnvironmentState(environmentId: String)

  interface Provider {
    val stateStoreService: StateStoreService
  }
}
