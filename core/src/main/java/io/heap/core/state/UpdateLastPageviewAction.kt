/*
 * Builds the replacement pageview directly in the supplied builder, giving it a random ID and the
 * given timestamp. The environment builder is never touched.
 */
package io.heap.core.state

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.toUrl
import io.heap.core.common.util.toValueMap
import java.net.URI
import java.util.Date

/**
 * Replaces the last pageview with a new pageview built from the given values.
 */
internal class UpdateLastPageviewAction(
    private val timestamp: Date,
    private val componentOrClassName: String?,
    private val title: String?,
    private val uri: URI?,
    private val pageviewSourceProperties: Map<String, String>,
    private val pageviewProperties: Map<String, String>
): (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit {
    override fun invoke(environmentBuilder: EnvironmentState.Builder, lastPageviewInfoBuilder: PageviewInfo.Builder) {
        // Clearing first means that a null componentOrClassName, title or uri leaves that field
        // unset instead of keeping the previous pageview's value.
        lastPageviewInfoBuilder.clear()

        val pageviewID: String = IdGenerator.randomID()
        val pageviewTime: Timestamp = Timestamp.newBuilder().buildTimeFromDate(timestamp)

        lastPageviewInfoBuilder.id = pageviewID
        lastPageviewInfoBuilder.time = pageviewTime
        // Each optional field is set only when it is non-null. For example, a null title with a
        // non-null uri sets url from uri.toUrl() and leaves title empty.
        componentOrClassName?.let { lastPageviewInfoBuilder.componentOrClassName = componentOrClassName }
        title?.let { lastPageviewInfoBuilder.title = title }
        uri?.let { lastPageviewInfoBuilder.url = uri.toUrl() }
        // Unlike the fields above, these two calls run even when the maps are empty.
        lastPageviewInfoBuilder.putAllSourceProperties(pageviewSourceProperties.toValueMap())
        lastPageviewInfoBuilder.putAllProperties(pageviewProperties.toValueMap())
    }
}
