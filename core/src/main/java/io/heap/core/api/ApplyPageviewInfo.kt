/*
 * Resolves pageview info for an interaction from the current state, the source manager, the given
 * pageview and the source library name. It then passes the info to the interaction event, which
 * may complete and queue the message.
 */
package io.heap.core.api

import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.plugin.util.PageviewResolver
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.state.model.State
import java.util.Date
import kotlin.jvm.internal.Ref

internal suspend fun applyPageviewInfo(
    interactionEvent: InteractionEvent,
    mState: Ref.ObjectRef<State>,
    heapApiImpl: HeapApiImpl,
    pageview: Pageview?,
    sourceLibrary: SourceInfo?,
    time: Date
) {
    interactionEvent.setPageviewInfo(
        PageviewResolver.resolvePageviewInfo(
            mState.element,
            heapApiImpl.sourceManager,
            pageview,
            sourceLibrary?.name,
            time
        )
    )
}
