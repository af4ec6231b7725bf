/*
 * Lint sample: identify is called with a constant, then with a parameter.
 */
package com.example

import io.heap.core.Heap

class App {
    fun login(userId: String) {
        Heap.identify("guest")
        Heap.identify(userId)
    }
}
