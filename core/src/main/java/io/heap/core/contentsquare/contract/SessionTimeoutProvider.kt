/*
 * Contract through which an implementer exposes a read-only integer session timeout.
 */
package io.heap.core.contentsquare.contract

interface SessionTimeoutProvider {
    val sessionTimeout: Int
}
