/*
 * Notifies a source that the app was foregrounded at the given timestamp.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.Source
import java.util.Date

internal suspend fun appForegroundedSource(
    source: Source,
    timestamp: Date
) = source.onApplicationForegrounded(timestamp)
