package io.heap.core.api.contract

/**
 * For storing information regarding an Activity.
 */
data class ActivityInfo(val activityClassName: String, val activityHashCode: Int)
