/*
 * Stores the given identity string on the environment builder, leaving the user ID, the session
 * and the supplied pageview builder unchanged.
 */
package io.heap.core.state

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

class SetIdentityAction(
    private val identity: String
): (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    override fun invoke(environmentBuilder: EnvironmentState.Builder, ignore: PageviewInfo.Builder) {
        environmentBuilder.identity = identity
    }
}
