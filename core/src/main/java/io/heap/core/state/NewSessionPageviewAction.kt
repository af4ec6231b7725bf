/*
 * Builds a fresh pageview and a fresh session, each with a random ID and both stamped with the
 * same timestamp. It writes them into the environment and last-pageview builders that the caller
 * supplies.
 */
package io.heap.core.state

import com.google.protobuf.Timestamp
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import java.util.Date

/**
 * Starts a new session with a new unattributed pageview, which also becomes the last pageview.
 */
internal class NewSessionPageviewAction(
    private val timestamp: Date,
    private val infoBuilder: InfoBuilder
): (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    override fun invoke(environmentBuilder: EnvironmentState.Builder, lastPageviewInfoBuilder: PageviewInfo.Builder) {
        val pageviewID: String = IdGenerator.randomID()
        val pageviewTime: Timestamp = Timestamp.newBuilder().buildTimeFromDate(timestamp)
        val builtPageview: PageviewInfo =
            PageviewInfo.newBuilder()
                .setId(pageviewID)
                .setTime(pageviewTime)
                .build()

        // A second randomID call supplies the session ID, and the session's time comes from the
        // same timestamp as the pageview's.
        val sessionID: String = IdGenerator.randomID()
        val builtSession: SessionInfo =
            SessionInfo.newBuilder()
                .setId(sessionID)
                .setTime(Timestamp.newBuilder().buildTimeFromDate(timestamp))
                .build()

        environmentBuilder.activeSession = builtSession

        // lastObservedVersion is taken from infoBuilder.applicationInfo, so each new session
        // records the application info current when it starts.
        environmentBuilder.lastObservedVersion = infoBuilder.applicationInfo
        environmentBuilder.activeUnattributedPageview = builtPageview

        // The new pageview replaces the last pageview, so no field of the old one remains.
        lastPageviewInfoBuilder.clear().mergeFrom(builtPageview)
    }
}
