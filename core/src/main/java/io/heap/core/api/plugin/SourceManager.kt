/*
 * Keeps a registry of named sources, one optional default source and weakly held runtime bridges,
 * and starts or stops their recording as they are added or removed. Each add or remove method
 * first changes the registry under one fair lock. Unless the given state is State.EMPTY, it then
 * passes the lifecycle calls to the callback executor, so they run outside the lock. A new entry
 * gets onStartRecording, onSessionStart if the session is still live at the timestamp, and
 * foreground calls; a replaced or removed source gets onStopRecording.
 */
package io.heap.core.api.plugin

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.api.visibility.CurrentActivityTracker
import io.heap.core.common.util.JobRunnerService
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.State
import kotlinx.coroutines.runBlocking
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SourceManager(val callbackExecutor: JobRunnerService) {

    /**
     * Fair, so waiting threads get the lock in arrival order; it guards currentSources,
     * defaultSource and runtimeBridges.
     */
    private val fairLock = ReentrantLock(true)

    val currentSources = mutableMapOf<String, Source>()
    val currentDefaultSource: Source?
        get() = defaultSource
    val currentRuntimeBridges: Set<RuntimeBridge>
        get() = runtimeBridges

    private var defaultSource: Source? = null
    /**
     * Backed by a WeakHashMap, so a bridge drops out once nothing else holds it strongly;
     * currentRuntimeBridges returns this same set.
     */
    private val runtimeBridges = Collections.newSetFromMap(WeakHashMap<RuntimeBridge, Boolean>())

    fun addSource(source: Source, isDefault: Boolean, timestamp: Date, currentState: State) {
        var removedSource: Source?
        var removedDefaultSource: Source? = null

        fairLock.withLock {
            removedSource = currentSources[source.name]
            // Only an equal source counts as a duplicate; a different source under the same name
            // replaces the old one, which later gets onStopRecording.
            if (removedSource != null && removedSource == source) {
                HeapLogger.debug("Source ${source.name} is already registered. Ignoring duplicate registration.")
                return
            }

            currentSources[source.name] = source
            HeapLogger.debug("Source ${source.name} successfully registered.")

            // Handle the default source supplied by this source
            if (isDefault) {
                removedDefaultSource = defaultSource
                defaultSource = source
            } else if (currentDefaultSource?.name == source.name) {
                // If this source is no longer supplying the default source, remove it
                removedDefaultSource = currentDefaultSource
                defaultSource = null
            }
        }
        removedDefaultSource?.let {
            if (isDefault) {
                HeapLogger.debug("Replaced default source ${it.name} with ${source.name}")
            } else {
                HeapLogger.debug("Removed default source ${it.name} when setting a new non-default source of the same name.")
            }
        }

        // With no recorded state the registry still changes, but no callbacks run.
        if (currentState == State.EMPTY) return

        // Read on the calling thread, so the callbacks use the app state from registration time
        // rather than from when the executor runs them.
        val currentActivity = CurrentActivityTracker.activity
        val inForeground = AppVisibilityManager.isInForeground()
        runCallbacks {
            removedSource?.onStopRecording()
            source.onStartRecording(currentState.options)
            // The session counts as live only if its expiration, in epoch milliseconds, is later
            // than the timestamp; for example, expiration 1000 with timestamp 1000 skips
            // onSessionStart.
            if (currentState.environment.sessionExpirationDate > timestamp.time) {
                source.onSessionStart(currentState.environment.activeSession.id, timestamp, inForeground)
            }
            if (inForeground) source.onApplicationForegrounded(timestamp)
            currentActivity?.let { source.onActivityForegrounded(it, timestamp) }
        }
    }

    fun removeSource(name: String, currentState: State) {
        var removedSource: Source?
        fairLock.withLock {
            removedSource = currentSources.remove(name)
            removedSource?.let { HeapLogger.debug("Removed source ${it.name}.") }
            // Clears the default whenever it has this name, even if no source was registered under
            // the name.
            if (currentDefaultSource?.name == name) {
                defaultSource = null
            }
        }

        if (currentState == State.EMPTY) return

        runCallbacks {
            removedSource?.onStopRecording()
        }
    }

    fun addRuntimeBridge(
        bridge: RuntimeBridge,
        timestamp: Date,
        currentState: State
    ) {
        var wasNewBridge: Boolean
        fairLock.withLock { wasNewBridge = runtimeBridges.add(bridge) }
        // Adding a bridge that is already in the set does nothing, not even log.
        if (!wasNewBridge) return

        HeapLogger.debug("Registered runtime bridge ${bridge.javaClass.name}")

        if (currentState == State.EMPTY) return
        val currentActivity = CurrentActivityTracker.activity
        val inForeground = AppVisibilityManager.isInForeground()
        runCallbacks {
            bridge.onStartRecording(currentState.options)
            if (currentState.environment.sessionExpirationDate > timestamp.time) {
                bridge.onSessionStart(currentState.environment.activeSession.id, timestamp, inForeground)
            }
            if (inForeground) {
                bridge.onApplicationForegrounded(timestamp)
            }
            currentActivity?.let { activity -> bridge.onActivityForegrounded(activity, timestamp) }
        }
    }

    fun removeRuntimeBridge(
        bridge: RuntimeBridge,
        currentState: State
    ) {
        var wasRemoved: Boolean
        fairLock.withLock { wasRemoved = runtimeBridges.remove(bridge) }
        if (!wasRemoved) return

        if (currentState == State.EMPTY) {
            HeapLogger.debug("Removed runtime bridge ${bridge.javaClass.name}")
            return
        }

        runCallbacks {
            bridge.onStopRecording()
        }
        HeapLogger.debug("Removed runtime bridge ${bridge.javaClass.name}")
    }

    /**
     * The executor thread runs the suspend job inside runBlocking and waits until it finishes.
     */
    private fun runCallbacks(job: suspend () -> Unit) {
        callbackExecutor.execute {
            runBlocking { job() }
        }
    }

}
