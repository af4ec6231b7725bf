package io.heap.core.state

import com.google.protobuf.Timestamp
import io.heap.core.api.model.SessionMetadata
import io.heap.core.common.bail.HeapException
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.state.model.State
import java.util.Date

/**
 * Resumes a long session using the initial session metadata from the state's options, and starts
 * a new unattributed pageview for it.
 */
internal class ResumeLongSessionAction(
    private val state: State,
    private val timestamp: Date,
    private val infoBuilder: InfoBuilder
): (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    override fun invoke(environmentBuilder: EnvironmentState.Builder, lastPageviewInfoBuilder: PageviewInfo.Builder) {
        // Without initial session metadata this throws before environmentBuilder or
        // lastPageviewInfoBuilder is touched, leaving both unchanged.
        val sessionMetadata: SessionMetadata =
            state.options.initialSessionMetadata ?: run {
                throw HeapException(
                    "Heap attempted to resume a long session without supplying initial session " +
                        "metadata. Heap will now shut down."
                )
            }

        // Create a new pageview for this new session.
        val pageviewID: String = IdGenerator.randomID()
        val pageviewTime: Timestamp = Timestamp.newBuilder().buildTimeFromDate(timestamp)
        // lastPageviewInfoBuilder comes from the state that starting has just cleared, so the merge
        // leaves only this id and time.
        val builtPageview: PageviewInfo =
            PageviewInfo.newBuilder()
                .setId(pageviewID)
                .setTime(pageviewTime)
                .build()

        // The session ID comes from the supplied metadata, so the resumed session keeps that ID;
        // only the pageview ID is new.
        val builtSession: SessionInfo =
            SessionInfo.newBuilder()
                .setId(sessionMetadata.sessionId)
                .setTime(Timestamp.newBuilder().buildTimeFromDate(timestamp))
                .build()

        environmentBuilder.activeSession = builtSession
        environmentBuilder.lastObservedVersion = infoBuilder.applicationInfo
        environmentBuilder.activeUnattributedPageview = builtPageview

        // Copy the new pageview into the last pageview.
        lastPageviewInfoBuilder.mergeFrom(builtPageview)

        // The resumed session expires 24 hours after the timestamp.
        val targetExpirationDate: Date =
            Date(timestamp.time + StateManager.LONG_SESSION_TIMEOUT)
        // For example, a timestamp of 1000 ms gives an expiration of 86401000 ms.
        environmentBuilder.sessionExpirationDate = targetExpirationDate.time
    }
}
