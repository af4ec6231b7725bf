package io.heap.core.state

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.util.IdGenerator

/**
 * Resets the current identity and generates a new anonymous ID for the user.
 */
internal object NewUserAction: (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    /**
     * Only userId and identity change; the active session and pageviews stay as they are.
     */
    override fun invoke(environmentBuilder: EnvironmentState.Builder, ignore: PageviewInfo.Builder) {
        environmentBuilder.userId = IdGenerator.randomID()
        environmentBuilder.clearIdentity()
    }
}
