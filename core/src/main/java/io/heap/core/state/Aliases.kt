/*
 * Defines a module-internal name for string-keyed maps of state values.
 */
package io.heap.core.state

/**
 * Values must be non-null, and the read-only Map interface exposes no mutators.
 */
internal typealias HeapState = Map<String, Any>
