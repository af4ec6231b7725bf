/*
 * Contract for types that render themselves as a String through toHeapPropertyValue.
 */
package io.heap.core.api.contract

interface HeapProperty {
    fun toHeapPropertyValue(): String
}
