/*
 * Base class for named event transformers: subclasses must implement transform, may override a
 * registration hook that does nothing by default, and carry a runAsync flag that defaults to
 * false.
 */
package io.heap.core.transform.contract

import androidx.annotation.VisibleForTesting

import io.heap.core.transform.TransformableEvent

abstract class Transformer(val name: String, val runAsync: Boolean = false) {
    @VisibleForTesting
    open fun onRegisteredWithHeap() {}
    abstract fun transform(event: TransformableEvent)
}
