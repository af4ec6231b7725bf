/*
 * Notifies a source that the app was backgrounded at the given timestamp.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.Source
import java.util.Date

internal suspend fun appBackgroundedSource(
    source: Source,
    timestamp: Date
) = source.onApplicationBackgrounded(timestamp)
