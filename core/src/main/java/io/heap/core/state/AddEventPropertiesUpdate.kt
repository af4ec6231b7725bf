/*
 * Environment-builder change that puts each given pair into the properties map, so an existing key
 * takes the new value. The pageview builder is ignored.
 */
package io.heap.core.state

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

internal class AddEventPropertiesUpdate(private val sanitizedProperties: Map<String, String>) :
    (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    override fun invoke(environmentBuilder: EnvironmentState.Builder, builder: PageviewInfo.Builder) {
        environmentBuilder.putAllProperties(sanitizedProperties)
    }
}
