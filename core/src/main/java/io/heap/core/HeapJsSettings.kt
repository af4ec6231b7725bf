/*
 * Groups domain, path and secure flag; path defaults to root, secure to true.
 */
package io.heap.core

data class HeapJsSettings(
        val domain: String,
        val path: String = "/",
        val isSecure: Boolean = true
)
