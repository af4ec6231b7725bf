package io.heap.core.api

import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.util.addMillisTo
import io.heap.core.state.model.State
import java.util.Date

/**
 * Given an [EnvironmentStateProtos.EnvironmentState] and the [State] of the current environment,
 * prune old data.
 *
 * @param api the [HeapApiImpl] instance.
 * @param environment the [EnvironmentStateProtos.EnvironmentState] that is in context.
 * @param activeSession the active [CommonProtos.SessionInfo] being tracked.
 * @param timestamp the timestamp that corresponds to the time the API call was made.
 * @param state the current state of the SDK environment.
 */
internal class PruneOldDataTask(
    private val api: HeapApiImpl,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val activeSession: CommonProtos.SessionInfo,
    private val timestamp: Date,
    private val state: State
) : () -> Unit {
    /**
     * The look-back window is in days, turned into a cutoff before timestamp: 6 days gives 6 ×
     * 86,400,000 = 518,400,000 ms earlier.
     */
    override fun invoke() {
        // The first value of each returned pair is passed to deleteEnvironmentState.
        api.dataStorePruneService.pruneOldData(
            environment.envId,
            environment.userId,
            activeSession.id,
            timestamp.addMillisTo(-1 * state.options.pruningLookBackWindow * 24 * 60 * 60 * 1000L),
            timestamp.addMillisTo(-1 * state.options.pruningLookBackWindow * 24 * 60 * 60 * 1000L)
        ).forEach { pair -> api.stateManager.deleteEnvironmentState(pair.first) }
    }
}
