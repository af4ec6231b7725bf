/*
 * Passes an activity-foregrounded event and timestamp to one runtime bridge, suspending until its
 * handler returns.
 */
package io.heap.core.api

import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date

internal suspend fun notifyBridgeForegrounded(bridge: RuntimeBridge, activity: ActivityInfo, timestamp: Date) {
    bridge.onActivityForegrounded(activity, timestamp)
}
