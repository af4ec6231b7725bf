/*
 * Merges the environment's active unattributed pageview into the given pageview builder, so fields
 * set in that pageview overwrite the builder's. The state's environment is read when the update is
 * invoked.
 */
package io.heap.core.state

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.state.model.State

internal class StartIfPossibleUpdate(private val state: State) :
    (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    override fun invoke(environmentBuilder: EnvironmentState.Builder, lastPageviewInfoBuilder: PageviewInfo.Builder) {
        lastPageviewInfoBuilder.mergeFrom(state.environment.activeUnattributedPageview)
    }
}
