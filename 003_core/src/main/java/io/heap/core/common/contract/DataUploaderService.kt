/*
 * Declares a service that uploads from data-store uploader operations for a given environment
 * state, plus a provider that builds one from an InfoBuilder and a base URI.
 */
package io.heap.core.common.contract

import io.heap.core.common.proto.EnvironmentStateProtos

import java.net.URI

interface DataUploaderService {
    fun uploadEverything(
        dataStore: DataStoreUploaderOperations,
        environmentState: EnvironmentStateProtos.EnvironmentState
    ): Boolean

    interface Provider {
        fun getDataUploaderService(infoBuilder: InfoBuilder, baseUri: URI): DataUploaderService
    }
}
