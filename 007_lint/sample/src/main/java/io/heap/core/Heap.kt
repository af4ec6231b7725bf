package io.heap.core

object Heap {
    fun identify(identity: String) {}
}
