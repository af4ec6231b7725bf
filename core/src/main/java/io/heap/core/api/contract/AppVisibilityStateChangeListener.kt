/*
 * Defines an internal callback interface that receives an AppVisibilityManager.AppVisibilityState
 * value.
 */
package io.heap.core.api.contract

import io.heap.core.api.visibility.AppVisibilityManager

internal interface AppVisibilityStateChangeListener {
    fun onAppVisibilityStateChange(state: AppVisibilityManager.AppVisibilityState)
}
