/*
 * Forwards an activity's foregrounding and its timestamp to a runtime bridge, suspending until the
 * bridge's handler returns.
 */
package io.heap.core.api

import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date

internal suspend fun activityForegroundedBridge(
    bridge: RuntimeBridge,
    activity: ActivityInfo,
    timestamp: Date
) = bridge.onActivityForegrounded(activity, timestamp)
