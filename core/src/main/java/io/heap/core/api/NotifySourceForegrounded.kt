/*
 * Passes an activity-foregrounded event and timestamp to one source, suspending until that
 * source's handler returns.
 */
package io.heap.core.api

import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import java.util.Date

internal suspend fun notifySourceForegrounded(source: Source, activity: ActivityInfo, timestamp: Date) {
    source.onActivityForegrounded(activity, timestamp)
}
