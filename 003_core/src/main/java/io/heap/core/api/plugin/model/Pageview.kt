/*
 * Pageview pairs session and pageview protos, an optional source library and bridge, with public
 * properties and user info; sessionId reads from the session proto, and NONE supplies a
 * placeholder built from default instances.
 */
package io.heap.core.api.plugin.model

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.TrackProtos.PageviewInfo
import io.heap.core.common.proto.TrackProtos.SessionInfo

data class Pageview internal constructor(
  internal val sessionInfo: SessionInfo,
  internal val pageviewInfo: PageviewInfo,
  internal val sourceLibrary: LibraryInfo?,
  internal val bridge: RuntimeBridge?,

  val properties: PageviewProperties,
  val userInfo: Any?
) {

  /**
   * Read from sessionInfo on each access, so it always matches the held session proto.
   */
  val sessionId: String
    get() = sessionInfo.id

  companion object {
    /**
     * Created lazily, on first access rather than at class load.
     */
    val NONE: Pageview by lazy {
      Pageview(
        SessionInfo.getDefaultInstance(),
        PageviewInfo.getDefaultInstance(),
        sourceLibrary = null,
        bridge = null,
        properties = PageviewProperties.EMPTY,
        userInfo = null
      )
    }
  }
}
