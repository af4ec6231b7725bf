/*
 * Keeps one process-wide app visibility state and tells registered listeners when it changes.
 * publishAppVisibilityState stores a new state and calls each listener with it only when it
 * differs from the stored one. That work, and every listener add, remove and clear, runs under the
 * same fair lock, so a publish sees a fixed listener set and registrations from other threads wait
 * until the callbacks finish. Reads of the state take no lock.
 */
package io.heap.core.api.visibility

import io.heap.core.api.contract.AppVisibilityStateChangeListener
import io.heap.core.common.proto.TrackProtos
import io.heap.core.logs.HeapLogger
import java.util.concurrent.locks.ReentrantLock

internal object AppVisibilityManager {
  /**
   * Each state carries the matching protobuf visibility value, so a state can be copied straight
   * into a tracked event.
   */
  internal enum class AppVisibilityState(val appVisibility: TrackProtos.Event.AppVisibility) {
    VISIBILITY_STATE_UNKNOWN(TrackProtos.Event.AppVisibility.APP_VISIBILITY_UNKNOWN_UNSPECIFIED),
    VISIBILITY_STATE_APP_FOREGROUND(TrackProtos.Event.AppVisibility.APP_VISIBILITY_FOREGROUNDED),
    VISIBILITY_STATE_APP_BACKGROUND(TrackProtos.Event.AppVisibility.APP_VISIBILITY_BACKGROUNDED)
  }

  private val listeners = mutableSetOf<AppVisibilityStateChangeListener>()

  private var currentAppVisibilityState: AppVisibilityState =
    AppVisibilityState.VISIBILITY_STATE_UNKNOWN
  val appVisibilityState: AppVisibilityState
    get() = currentAppVisibilityState

  fun isInForeground(): Boolean =
    appVisibilityState == AppVisibilityState.VISIBILITY_STATE_APP_FOREGROUND

  fun publishAppVisibilityState(visibilityState: AppVisibilityState) {
    fairLock {
      // Repeated publishes of the stored state are dropped, so publishing foreground twice reaches
      // listeners once.
      if (visibilityState != currentAppVisibilityState) {
        currentAppVisibilityState = visibilityState
        if (listeners.isNotEmpty()) {
          HeapLogger.debug("Publishing change in app visibility state: $visibilityState")
        }
        listeners.forEach { listener -> listener.onAppVisibilityStateChange(currentAppVisibilityState) }
      }
    }
  }

  fun addAppVisibilityStateChangeListener(listener: AppVisibilityStateChangeListener) = fairLock {
    listeners.add(listener)
  }

  fun removeAppVisibilityStateChangeListener(listener: AppVisibilityStateChangeListener) = fairLock {
    listeners.remove(listener)
  }

  /**
   * Fair mode hands the lock to the longest-waiting thread first.
   */
  private val fairLock = ReentrantLock(true)
  fun clearAppVisibilityStateChangeListeners() = fairLock {
    listeners.clear()
  }

  private fun fairLock(f: () -> Unit) {
    fairLock.lock()
    try {
      f()
    } finally {
      fairLock.unlock()
    }
  }
}
