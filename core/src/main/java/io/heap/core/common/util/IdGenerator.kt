package io.heap.core.common.util

import java.security.SecureRandom

/** Generates random string IDs. */
object IdGenerator {
    private val random = SecureRandom()

    // Set all but the lowest 53 bits to 0, keeping IDs in the range 0 to 2⁵³ – 1. 53 bits is the
    // largest range a double holds exactly.
    private const val ID_MASK = 0x1fffffffffffffL

    /** Returns a pseudorandom long, between 0 (inclusive) and 2^53 (exclusive) as a string. */
    fun randomID(): String = (random.nextLong() and ID_MASK).toString()
}
