/*
 * Removes the property keyed by name from the environment's properties map. A name that is not
 * present leaves the map as it was, and the pageview builder is unused.
 */
package io.heap.core.state

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

internal class RemoveEventPropertyUpdate(private val name: String) :
    (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    override fun invoke(environmentBuilder: EnvironmentState.Builder, builder: PageviewInfo.Builder) {
        environmentBuilder.removeProperties(name)
    }
}
