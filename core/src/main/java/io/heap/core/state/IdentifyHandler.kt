package io.heap.core.state

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State
import java.util.Date

/**
 * Changes: environment
 * Side Effects: session
 */
internal class IdentifyHandler(
    private val identity: String,
    private val timestamp: Date,
    private val stateManager: StateManager
) : (State) -> Outcomes {
    override fun invoke(state: State): Outcomes {
        val outcomes = Outcomes()

        // Filters out empty strings
        if (identity.isEmpty()) {
            HeapLogger.debug("Invalid identity string. SDK will not set identity.")
            return outcomes
        }

        if (state == State.EMPTY) {
            HeapLogger.debug("No current environment loaded. SDK will not set identity.")
            return outcomes
        }

        // Identifying again with the same identity changes nothing and keeps the current session.
        if (state.environment.identity == identity) {
            return outcomes
        } else {
            // Treat falsy values as unset identity.
            if (state.environment.hasIdentity() && state.environment.identity.isNotEmpty()) {
                // Save envId and lastObservedVersion if we will be creating a new user.
                val envId = state.environment.envId
                // Save the current event properties to be applied to the new user if
                // the SDK is configured to not clear event properties for a new user.
                val eventProps = state.environment.propertiesMap.toMutableMap()
                val lastObservedVersion = state.environment.lastObservedVersion
                // Clear any properties from the current environment.
                state.clearEnvironment()
                // Switching from one non-empty identity to another starts over with a fresh
                // environment; only envId, lastObservedVersion and, optionally, event properties
                // carry across.
                state.environment = with(EnvironmentState.newBuilder()) {
                    setEnvId(envId)
                    setLastObservedVersion(lastObservedVersion)
                    if (!state.options.clearEventPropertiesOnNewUser) {
                        putAllProperties(eventProps)
                    }
                    build()
                }
                StateManager.createNewUser(state, outcomes, identity)
                // A new user always gets a new session here, never an extension of the previous
                // user's session.
                StateManager.createNewSession(state, outcomes, timestamp, stateManager.infoBuilder)
                return outcomes
            }
        }
        // Reached when no identity was set, or it was empty: the current user is kept and simply
        // gains this identity.
        StateManager.setIdentity(state, outcomes, identity)
        stateManager.createNewSessionOrExtendExisting(state, outcomes, timestamp)
        return outcomes
    }
}
