/*
 * Bundles a pageview's session and pageview protos with its source library, the bridge that can
 * reissue it, its properties and caller-supplied user info.
 */
package io.heap.core.api.plugin.model

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.common.proto.CommonProtos

/**
 * Data class encapsulating information about a pageview.
 */
data class Pageview(
    internal val sessionInfo: CommonProtos.SessionInfo,
    internal val pageviewInfo: CommonProtos.PageviewInfo,
    internal val sourceLibrary: CommonProtos.LibraryInfo?,
    internal val bridge: RuntimeBridge?,
    val properties: PageviewProperties,
    val userInfo: Any?
) {
    /**
     * Read from the session proto on every access rather than stored separately.
     */
    val sessionId: String get() = sessionInfo.id

    companion object {
        /**
         * Built lazily on first access, then shared; it uses default proto instances and has no
         * source library, bridge or user info.
         */
        val NONE by lazy {
            Pageview(
                sessionInfo = CommonProtos.SessionInfo.getDefaultInstance(),
                pageviewInfo = CommonProtos.PageviewInfo.getDefaultInstance(),
                sourceLibrary = null,
                bridge = null,
                properties = PageviewProperties.EMPTY,
                userInfo = null
            )
        }
    }
}
