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
internal class ResetIdentityHandler(
    private val timestamp: Date,
    private val stateManager: StateManager
) : (State) -> Outcomes {
    override fun invoke(state: State): Outcomes {
        val outcomes = Outcomes()

        if (state == State.EMPTY) {
            HeapLogger.debug("No current environment loaded. SDK will not reset identity.")
            return outcomes
        }

        // If there's no identity to reset, do nothing
        if (!state.environment.hasIdentity() || state.environment.identity.isEmpty()) return outcomes

        // Save envId and lastObservedVersion if we will be resetting the user.
        val envId = state.environment.envId
        // Save the current event properties to be applied to the new user if
        // the SDK is configured to not clear event properties for a new user.
        val eventProps = state.environment.propertiesMap.toMutableMap()
        val lastObservedVersion = state.environment.lastObservedVersion
        // Clear any properties from the current environment.
        state.clearEnvironment()
        // The rebuilt environment keeps only envId, lastObservedVersion and, unless options say to
        // clear them, event properties; everything else, including identity, is dropped.
        state.environment = with(EnvironmentState.newBuilder()) {
            setEnvId(envId)
            setLastObservedVersion(lastObservedVersion)
            if (!state.options.clearEventPropertiesOnNewUser) {
                putAllProperties(eventProps)
            }
            build()
        }
        // No identity is passed here, unlike IdentifyHandler; a fresh session always follows
        // instead of extending the old one.
        StateManager.createNewUser(state, outcomes)

        StateManager.createNewSession(state, outcomes, timestamp, stateManager.infoBuilder)
        return outcomes
    }
}
