/*
 * Environment-builder change that removes every entry from the properties map and ignores the
 * pageview builder. It holds no state, so one shared object suffices.
 */
package io.heap.core.state

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

internal object ClearEventPropertiesUpdate : (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    override fun invoke(environmentBuilder: EnvironmentState.Builder, pageViewInfoBuilder: PageviewInfo.Builder) {
        environmentBuilder.clearProperties()
    }
}
