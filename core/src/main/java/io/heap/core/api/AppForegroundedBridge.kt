/*
 * Notifies a runtime bridge that the app was foregrounded at the given timestamp.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date

internal suspend fun appForegroundedBridge(
    bridge: RuntimeBridge,
    timestamp: Date
) = bridge.onApplicationForegrounded(timestamp)
