package io.heap.core.api.visibility

import io.heap.core.api.contract.ActivityInfo

/**
 * Tracks activity state and can provide info on the current visible activity.
 *
 * Note: this is "current" in terms of application lifecycle cycle. It will remain set
 * to the last activity that was foreground (even while the app is in the background) and
 * is replaced with the new activity values whenever [updateActivity] is called.
 */
object CurrentActivityTracker {
  interface Listener {
    fun onActivityUpdated(activity: ActivityInfo)
  }

  /**
   * This set is also the lock that guards every listener access.
   */
  private val listeners = mutableSetOf<Listener>()
  private var currentActivity: ActivityInfo? = null

  val activity: ActivityInfo?
    get() = currentActivity

  /**
   * Listeners run before currentActivity changes, so reading [activity] inside a callback still
   * returns the previous activity.
   */
  fun updateActivity(activity: ActivityInfo) {
    synchronized(listeners) {
      listeners.forEach { it.onActivityUpdated(activity) }
    }
    currentActivity = activity
  }

  fun addListener(listener: Listener) {
    synchronized(listeners) {
      listeners.add(listener)
    }
  }

  fun removeListener(listener: Listener) {
    synchronized(listeners) {
      listeners.remove(listener)
    }
  }
}
