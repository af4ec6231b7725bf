/*
 * Notifies every source, then every bridge, that an activity came to the foreground at the given
 * time.
 */
package io.heap.core.api

import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import kotlinx.coroutines.runBlocking

internal class OnActivityUpdatedAction(
    private val currentSources: List<Source>,
    private val currentBridges: Set<RuntimeBridge>,
    private val activity: ActivityInfo,
    private val timestamp: Date
) : () -> Unit {
    override fun invoke() {
        // runBlocking holds the calling thread until each call returns, so sources are notified
        // one at a time and all of them before any bridge.
        currentSources.forEach { runBlocking { it.onActivityForegrounded(activity, timestamp) } }
        currentBridges.forEach { runBlocking { it.onActivityForegrounded(activity, timestamp) } }
    }
}
