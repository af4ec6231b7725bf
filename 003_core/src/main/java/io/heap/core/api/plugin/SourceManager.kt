/*
 * Keeps a registry of named sources, one optional default source and a weakly held set of runtime
 * bridges, with every change made under one fair lock. Each add or remove updates the registry
 * inside the lock. Then, outside it, the method replays the caller's recording state onto the new
 * entity, or tells a replaced or removed one to stop. The calling thread blocks until those
 * callbacks finish. When the passed state equals State.EMPTY, only the registry changes and no
 * callbacks run.
 */
package io.heap.core.api.plugin

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.api.visibility.CurrentActivityTracker
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.State
import kotlinx.coroutines.runBlocking
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * This class manages Sources and auxiliary classes (such as runtime bridges) in order to apply
 * consistent treatment of different entities and ensure that all sources are always aware of the
 * current state, even if they are added at a different (later) point in time.
 */
class SourceManager {
    private val fairLock = ReentrantLock(true) // Ensure fair order
    private val sources: MutableMap<String, Source> = mutableMapOf()
    private var defaultSource: Source? = null
    /**
     * Because this set is backed by a WeakHashMap, a bridge with no other strong references can
     * drop out of it without removeRuntimeBridge being called.
     */
    private val runtimeBridges = Collections.newSetFromMap(WeakHashMap<RuntimeBridge, Boolean>())

    /**
     * Returns the backing map itself rather than a copy, so later registrations show through it.
     */
    fun getCurrentSources(): Map<String, Source> = sources

    fun getCurrentDefaultSource(): Source? = defaultSource

    fun getCurrentRuntimeBridges(): Set<RuntimeBridge> = runtimeBridges

    fun addSource(
        source: Source,
        isDefault: Boolean,
        timestamp: Date,
        currentState: State,
    ) {
        // These locals carry the decisions made inside the lock out of it, so that logging and
        // callbacks run without holding the lock.
        var replacedSource: Source? = null
        var replacedDefault: Source? = null
        var alreadyRegistered = false
        fairLock {
            val existing = sources[source.name]
            // Same instance already registered with the same default setting
            if (existing === source && (defaultSource === source) == isDefault) {
                alreadyRegistered = true
                return@fairLock
            }
            replacedSource = existing
            sources[source.name] = source
            val currentDefault = defaultSource
            if (isDefault) {
                // Re-adding the current default instance leaves replacedDefault null, so no
                // replacement is logged.
                if (currentDefault !== source) {
                    replacedDefault = currentDefault
                }
                defaultSource = source
            } else if (currentDefault != null && currentDefault.name == source.name) {
                replacedDefault = currentDefault
                defaultSource = null
            }
        }

        if (alreadyRegistered) {
            return
        }

        replacedDefault?.let {
            if (isDefault) {
                HeapLogger.debug("Replaced default source ${it.name} with ${source.name}")
            } else {
                HeapLogger.debug(
                    "Removed default source ${it.name} when setting a new non-default source of the same name.",
                )
            }
        }

        if (currentState == State.EMPTY) {
            return
        }

        // Notify the added source of the current state
        runBlocking {
            // The previous instance under this name is stopped before the new one starts; this is
            // skipped, like the rest, when the state is EMPTY.
            replacedSource?.onStopRecording()
            source.onStartRecording(currentState.options)
            // A session start is replayed only if the session is still live at the given
            // timestamp: an expiration of 1000 against a timestamp of 900 sends it, while 1000
            // against 1000 does not.
            if (currentState.environment.sessionExpirationDate > timestamp.time) {
                source.onSessionStart(
                    currentState.environment.activeSession.id,
                    timestamp,
                    AppVisibilityManager.isInForeground(),
                )
            }
            // The foreground event is replayed only when an activity is currently tracked.
            CurrentActivityTracker.activity?.let {
                source.onActivityForegrounded(it, timestamp)
            }
        }
    }

    fun removeSource(name: String, currentState: State) {
        var removedSource: Source? = null
        fairLock {
            // An unknown name yields null, so nothing is stopped; defaultSource is left unchanged
            // even if it has this name.
            removedSource = sources.remove(name)
        }

        if (currentState == State.EMPTY) {
            return
        }

        // Notify removed source that it should stop recording
        runBlocking {
            removedSource?.onStopRecording()
        }
    }

    fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date, currentState: State) {
        var alreadyRegistered = false
        fairLock {
            // add returns false for a bridge that is already present, so repeated registration
            // does nothing and replays nothing.
            alreadyRegistered = !runtimeBridges.add(bridge)
        }

        if (alreadyRegistered) {
            return
        }

        HeapLogger.debug("Registered runtime bridge ${bridge.javaClass.name}")

        if (currentState == State.EMPTY) {
            return
        }

        // Notify the newly-added bridge of the current state
        runBlocking {
            bridge.onStartRecording(currentState.options)
            if (currentState.environment.sessionExpirationDate > timestamp.time) {
                bridge.onSessionStart(
                    currentState.environment.activeSession.id,
                    timestamp,
                    AppVisibilityManager.isInForeground(),
                )
            }
            CurrentActivityTracker.activity?.let {
                bridge.onActivityForegrounded(it, timestamp)
            }
        }
    }

    fun removeRuntimeBridge(bridge: RuntimeBridge, currentState: State) {
        var notRegistered = false
        fairLock {
            // remove returns false when the bridge is absent, which skips both the stop call and
            // the logging.
            notRegistered = !runtimeBridges.remove(bridge)
        }

        if (notRegistered) {
            return
        }

        if (currentState == State.EMPTY) {
            HeapLogger.debug("Removed runtime bridge ${bridge.javaClass.name}")
            return
        }

        // Notify the removed bridge that it should stop recording
        runBlocking {
            bridge.onStopRecording()
        }

        HeapLogger.debug("Removed runtime bridge ${bridge.javaClass.name}")
    }

    /**
     * Every critical section goes through this helper; a return@fairLock inside the block exits
     * only the lambda, and the lock is still released.
     */
    private fun fairLock(block: () -> Unit) {
        fairLock.withLock {
            block()
        }
    }
}
