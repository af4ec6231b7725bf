/*
 * Supplies library, application and device info as protos, starts an advertiser-id fetch, and
 * pairs with a provider for the builder.
 */
package io.heap.core.common.contract

import io.heap.core.common.proto.CommonProtos

interface InfoBuilder {
    val baseLibraryInfo: CommonProtos.LibraryInfo

    val applicationInfo: CommonProtos.ApplicationInfo

    val deviceInfo: CommonProtos.DeviceInfo

    fun fetchAdvertiserId()

    interface Provider {
        val infoBuilder: InfoBuilder
    }
}
