/*
 * Notifies a runtime bridge that the app was backgrounded at the given timestamp.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge
import java.util.Date

internal suspend fun appBackgroundedBridge(
    bridge: RuntimeBridge,
    timestamp: Date
) = bridge.onApplicationBackgrounded(timestamp)
