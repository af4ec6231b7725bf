package io.heap.core.state

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.util.buildTimeFromDate
import java.util.Date

/**
 * Fills the environment state with placeholder session and pageview values.
 */
object DummySessionBuilderAction: (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    /**
     * The pageview builder is left untouched, so the last pageview keeps its previous values.
     */
    override fun invoke(environmentBuilder: EnvironmentState.Builder, ignore: PageviewInfo.Builder) {
        // Placeholder session dated at the epoch.
        val dummySession =
            SessionInfo.newBuilder()
                .setId("Not a real session")
                .setTime(Timestamp.newBuilder().buildTimeFromDate(Date(0)))
                .build()

        // Placeholder unattributed pageview dated at the epoch.
        val dummyUnattributedPageview =
            PageviewInfo.newBuilder()
                .setId("Not a real unattributed pageview")
                .setTime(Timestamp.newBuilder().buildTimeFromDate(Date(0)))
                .build()

        // Set the dummy values
        environmentBuilder.activeSession = dummySession
        environmentBuilder.activeUnattributedPageview = dummyUnattributedPageview
        // Zero matches the epoch dates given to the placeholder session and pageview.
        environmentBuilder.sessionExpirationDate = 0
    }
}
