package io.heap.core.common.contract

import io.heap.core.common.proto.CommonProtos

interface InfoBuilder {
    /**
     * Returns the base [CommonProtos.LibraryInfo]
     */
    val baseLibraryInfo: CommonProtos.LibraryInfo


    /**
     * Retrieves the application info.
     */
    val applicationInfo: CommonProtos.ApplicationInfo

    /**
     * Retrieves the device info.
     */
    val deviceInfo: CommonProtos.DeviceInfo

    /**
     * Returns nothing, so callers get no fetched value from this call.
     */
    fun fetchAdvertiserId()

    fun fetchVendorId()

    interface Provider {
        val infoBuilder: InfoBuilder
    }
}
