/*
 * Throws a RuntimeException on demand at named points so failure handling can be exercised. Faults
 * must first be enabled, then loaded per type. Each loaded type fires once, at the next
 * injectFault call for that type.
 */
package io.heap.core.common.bail

import androidx.annotation.VisibleForTesting
import io.heap.core.logs.HeapLogger

object FaultInjector {

    private var enabled = false
    private val loadedFaults: MutableSet<Type> = mutableSetOf()

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun enable() {
        enabled = true
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun loadSyringe(faultType: Type) {
        // Loading before enable is ignored, so enable must be called first.
        if (enabled) {
            loadedFaults.add(faultType)
        }
    }

    fun injectFault(faultType: Type) {
        if (enabled && loadedFaults.contains(faultType)) {
            HeapLogger.trace("Injecting fault with name ${faultType.faultName}")
            loadedFaults.remove(faultType) // automatically clear the fault each injection
            throw RuntimeException("Injected fault with name ${faultType.faultName}!")
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun clear() {
        // Only the loaded faults are dropped; enabled keeps its value.
        loadedFaults.clear()
    }

    enum class Type(val faultName: String) {
        HEAP_API_CALL_FAULT("heap_api_call_fault"),
        HANDLER_FAULT("handler_fault"),
        ASYNC_DISPATCH_FAULT("async_dispatcher_fault")
    }
}
