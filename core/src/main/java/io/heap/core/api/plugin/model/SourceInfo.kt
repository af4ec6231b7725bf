/*
 * Describes an event source and converts it into a protobuf LibraryInfo message.
 */
package io.heap.core.api.plugin.model

import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.util.sanitizeProperties
import io.heap.core.common.util.toValueMap

data class SourceInfo(
    val name: String,
    val version: String,
    val platform: String,
    val properties: Map<String, Any>
) {
    /**
     * Properties go through sanitizeProperties into string values and then through toValueMap
     * before being added; name, version and platform copy across unchanged.
     */
    internal fun toLibraryInfo(): CommonProtos.LibraryInfo =
        CommonProtos.LibraryInfo
            .newBuilder()
            .setName(name)
            .setVersion(version)
            .setPlatform(platform)
            .putAllProperties(properties.sanitizeProperties().toValueMap())
            .build()
}
