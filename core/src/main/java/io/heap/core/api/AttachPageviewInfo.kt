package io.heap.core.api

import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.api.plugin.util.PageviewResolver
import io.heap.core.state.model.State
import java.util.Date

/**
 * Attaches pageview info to the given [interactionEvent], resolved through [PageviewResolver].
 */
internal suspend fun HeapApiImpl.attachPageviewInfo(
    interactionEvent: InteractionEvent,
    currentState: State,
    pageview: Pageview?,
    sourceInfo: SourceInfo?,
    timestamp: Date,
) {
    // Only the first pageview info set on the event is kept. A null sourceInfo passes a null
    // source name, not a placeholder name.
    interactionEvent.setPageviewInfo(PageviewResolver.resolvePageviewInfo(
        currentState = currentState,
        sourceManager = sourceManager,
        pageview = pageview,
        sourceLibraryName = sourceInfo?.name,
        timestamp = timestamp
    ))
}
