package io.heap.core.state

import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.State
import java.util.Date

class ExtendSessionAction(
    private val state: State,
    private val targetExpirationDate: Long,
    private val infoBuilder: InfoBuilder
): (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    override fun invoke(environmentBuilder: EnvironmentState.Builder, ignore: PageviewInfo.Builder) {
        // The ID is read from state, not environmentBuilder, so the log shows the session held
        // before this update.
        HeapLogger.debug(
            "Extended session with ID: " +
                "${state.environment.activeSession.id} to " +
                Date(targetExpirationDate) + '.'
        )
        // Update the session expiration date. targetExpirationDate is in epoch milliseconds.
        environmentBuilder.sessionExpirationDate = targetExpirationDate
        environmentBuilder.lastObservedVersion = infoBuilder.applicationInfo
    }
}
