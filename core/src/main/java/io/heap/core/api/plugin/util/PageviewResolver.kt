package io.heap.core.api.plugin.util

import io.heap.core.api.plugin.SourceManager
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.common.proto.CommonProtos
import io.heap.core.state.model.State
import java.util.Date

/**
 * PageviewResolver is responsible for transforming a `Pageview` into a fully realized
 * `PageviewInfo` to be attached to an event.
 *
 * It makes a best-effort attempt to construct the most accurate pageview information
 * available to it, favoring a `PageviewInfo` to be present upon event conversion.
 */
object PageviewResolver {
  /**
   * Resolves a `PageviewInfo` for a given `Pageview`.
   *
   * @param currentState The current session `State`.
   * @param sourceLibraryName The name of the source to fall back on.
   * @param pageview Optionally, a pageview to use as the basis.
   * @param timestamp The timestamp for which to resolve a `PageviewInfo`.
   */
  suspend fun resolvePageviewInfo(
    currentState: State,
    sourceManager: SourceManager,
    pageview: Pageview?,
    sourceLibraryName: String?,
    timestamp: Date
  ): CommonProtos.PageviewInfo =
    when {
      // If we're instructed to not attribute a screen view, fall back to last known unattributed view.
      pageview == Pageview.NONE -> {
        // Checked before the null and session cases. NONE is a real value and would otherwise be
        // attributed like any other pageview.
        currentState.environment.activeUnattributedPageview
      }

      // If we're not given a pageview to start with, fall back to active attributions from the sources,
      // and then finally any present last known pageview info.
      pageview == null -> {
        // Order matters: the named source wins over the default source, and lastPageviewInfo is
        // the last resort, which may itself be null.
        sourceLibraryName?.let {
          sourceManager.currentSources[it]?.activePageviewFromSource(
            currentState,
            timestamp
          )
        }
          ?: sourceManager.currentDefaultSource
            ?.activePageviewFromSource(currentState, timestamp)
          ?: currentState.lastPageviewInfo
      }

      // If pageview exists and was attributed to the active session, no need to do any further work.
      pageview.sessionInfo == currentState.environment.activeSession -> pageview.pageviewInfo

      // If we have a bridge and a library source to reissue on, do so.
      // If we can't do this, fall back to the default source and then the last known pageview info.
      pageview.bridge != null && pageview.sourceLibrary != null -> {
        // The result is already limited to the active session, so any non-null value is used as
        // is.
        pageview.bridge.reissuePageviewFromRuntimeBridge(pageview, currentState, timestamp)
          ?: sourceManager.currentDefaultSource?.activePageviewFromSource(currentState, timestamp)
          ?: currentState.lastPageviewInfo
      }

      // If the pageview is not NONE, it is not attached to the active session,
      // and there's no bridge, so try to reissue it with the source name attached to it.
      pageview.bridge == null -> {
        pageview.sourceLibrary
          // If we have a source library with which we attributed the pageview,
          // attempt to reissue it.
          ?.let {
            // Sources are looked up by name. A missing source or a failed reissue yields null and
            // moves on to sourceLibraryName.
            sourceManager.currentSources[it.name]?.reissuePageviewFromSource(
              pageview,
              currentState,
              timestamp
            )
          }
          // The library may be left blank. This just attempts to fall back
          // on the source with the given name.
          ?: (sourceLibraryName
            ?.let {
              sourceManager.currentSources[it]?.activePageviewFromSource(
                currentState,
                timestamp
              )
            })
          // Otherwise try the current default source, then the last saved pageview info.
          ?: sourceManager.currentDefaultSource?.activePageviewFromSource(currentState, timestamp)
          ?: currentState.lastPageviewInfo
      }

      // If pageview has a bridge but no source library to reissue with,
      // fall back to the default source and then the last saved pageview info.
      else -> {
        // Reached only when a bridge exists without a source library, so the bridge is not used.
        sourceManager.currentDefaultSource?.activePageviewFromSource(
          currentState,
          timestamp
        )
          ?: currentState.lastPageviewInfo
      }
    }

  internal suspend fun Source.activePageviewFromSource(
    currentState: State,
    timestamp: Date
  ): CommonProtos.PageviewInfo? =
    activePageview(currentState.environment.activeSession.id, timestamp)
      ?.let {
        // A source may answer for another session. Returning null here lets the caller's elvis
        // chain fall through to the next fallback instead of attaching that pageview.
        if (it.sessionInfo == currentState.environment.activeSession) {
          it.pageviewInfo
        } else {
          null
        }
      }

  internal suspend fun Source.reissuePageviewFromSource(
    pageview: Pageview,
    currentState: State,
    timestamp: Date
  ): CommonProtos.PageviewInfo? =
    reissuePageview(pageview, currentState.environment.activeSession.id, timestamp)
      ?.let {
        // Same session guard as for active pageviews: a reissue that lands outside the active
        // session counts as a miss.
        if (it.sessionInfo == currentState.environment.activeSession) {
          it.pageviewInfo
        } else {
          null
        }
      }

  internal suspend fun RuntimeBridge.reissuePageviewFromRuntimeBridge(
    pageview: Pageview,
    currentState: State,
    timestamp: Date
  ): CommonProtos.PageviewInfo? =
    reissuePageview(pageview, currentState.environment.activeSession.id, timestamp)
      ?.let {
        // Bridge reissues get the same guard, so a null result makes the caller fall back to the
        // default source.
        if (it.sessionInfo == currentState.environment.activeSession) {
          it.pageviewInfo
        } else {
          null
        }
      }
}
