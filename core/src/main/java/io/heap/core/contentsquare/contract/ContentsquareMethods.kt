package io.heap.core.contentsquare.contract

import io.heap.core.contentsquare.HeapGoldenTriplet
import java.util.Date

/**
 * Methods through which ContentSquare should communicate with Heap.
 */
interface ContentsquareMethods {
    /**
     * Extends the active session or starts a new one.
     *
     * @param timestamp The time of the session extend
     * @return A [HeapGoldenTriplet], or null.
     */
    fun extendOrCreateSession(timestamp: Date): HeapGoldenTriplet?
}
