/*
 * Resolves the pageview info for an event as a suspend callable. It passes the current state from
 * an earlier session update, the source manager, the optional pageview, the source name and the
 * timestamp to PageviewResolver, which does all the work.
 */
package io.heap.core.api

import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.api.plugin.util.PageviewResolver
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.state.model.UpdateResults
import kotlinx.coroutines.CoroutineScope
import java.util.Date

internal class ResolvePageviewInfoAction(
  private val updateResults: UpdateResults,
  private val heapApi: HeapApiImpl,
  private val pageview: Pageview?,
  private val sourceInfo: SourceInfo?,
  private val timestamp: Date
) : suspend (CoroutineScope) -> PageviewInfo {

  /**
   * Only the source's name is passed on, so a null sourceInfo gives a null name.
   */
  override suspend fun invoke(scope: CoroutineScope): PageviewInfo =
    PageviewResolver.resolvePageviewInfo(
      updateResults.current,
      heapApi.sourceManager,
      pageview,
      sourceInfo?.name,
      timestamp
    )

}
