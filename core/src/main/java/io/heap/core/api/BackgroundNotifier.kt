package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import kotlinx.coroutines.runBlocking

internal class BackgroundNotifier(
    private val currentSources: List<Source>,
    private val currentBridges: Set<RuntimeBridge>,
    private val timestamp: Date
) : () -> Unit {

    /**
     * All sources finish before any bridge starts. Each handler blocks the calling thread, and all
     * receive the same captured timestamp.
     */
    override fun invoke() {
        currentSources.forEach {
            // Blocks until the source has handled the event.
            runBlocking {
                it.onApplicationBackgrounded(timestamp)
            }
        }
        currentBridges.forEach {
            // Blocks until the bridge has handled the event.
            runBlocking {
                it.onApplicationBackgrounded(timestamp)
            }
        }
    }
}
