package io.heap.core.api

import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.api.plugin.util.PageviewResolver
import io.heap.core.state.model.UpdateResults
import java.util.Date

/** Resolves the pageview info for a component transition at [timestamp]. */
internal suspend fun resolveComponentTransitionPageviewInfo(updateResults: UpdateResults, heapApi: HeapApiImpl, pageview: Pageview?,
                                                      sourceInfo: SourceInfo?, timestamp: Date) =
    PageviewResolver.resolvePageviewInfo(updateResults.current, heapApi.sourceManager, pageview, sourceInfo?.name, timestamp)
