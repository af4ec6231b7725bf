/*
 * Shuts the SDK down after an unexpected error: bail logs the throwable, sets a shared flag and
 * notifies the registered listeners only on the first call, while addListener ignores listeners
 * once the flag is set.
 */
package io.heap.core.common.bail

import io.heap.core.logs.HeapLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton to bail the SDK
 */
object Bailer {

    private val bailed = AtomicBoolean(false)

    private val listeners = mutableListOf<Listener>()

    fun bail(t: Throwable) {
        HeapLogger.error("An unexpected error occurred. Heap SDK is shutting down.", throwable = t)

        // getAndSet lets only the first bail notify listeners; later calls still log the error.
        if (!bailed.getAndSet(true)) {
            synchronized(listeners) { listeners.forEach { it.onBail() } }
        }
    }

    fun hasBailed(): Boolean {
        return bailed.get()
    }

    fun addListener(listener: Listener) {
        synchronized(listeners) {
            if (!hasBailed()) {
                listeners.add(listener)
            }
        }
    }

    interface Listener {
        fun onBail()
    }
}
