/*
 * Passes an activity's foregrounding and timestamp to a source and returns the source handler's
 * result.
 */
package io.heap.core.api

import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import java.util.Date

internal suspend fun activityForegroundedSource(
    source: Source,
    activity: ActivityInfo,
    timestamp: Date
) = source.onActivityForegrounded(activity, timestamp)
