/*
 * Suspending action that resolves pageview info through PageviewResolver, using the current state
 * from updateResults, heapApi's source manager and the given pageview.
 */
package io.heap.core.api

import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.api.plugin.util.PageviewResolver
import io.heap.core.common.proto.CommonProtos
import io.heap.core.state.model.UpdateResults

import java.util.Date

internal class ResolvedPageviewInfoAction(
    private val updateResults: UpdateResults,
    private val heapApi: HeapApiImpl,
    private val pageview: Pageview,
    private val sourceInfo: SourceInfo?,
    private val timestamp: Date
) {
    /**
     * A null sourceInfo passes a null source name here, with no placeholder.
     */
    suspend operator fun invoke(): CommonProtos.PageviewInfo =
        PageviewResolver.resolvePageviewInfo(
            updateResults.current,
            heapApi.sourceManager,
            pageview,
            sourceInfo?.name,
            timestamp
        )
}
