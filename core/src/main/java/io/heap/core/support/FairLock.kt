package io.heap.core.support

import java.util.concurrent.locks.ReentrantLock

/**
 * Synchronized DSL to prevent synchronization code duplication. Always acquires
 * fair locks.
 */
public class FairLock {
    /**
     * Fair mode hands the lock to the longest-waiting thread.
     */
    private val fairLock: ReentrantLock = ReentrantLock(true)

    public operator fun <T> invoke(block: () -> T): T {
        // Locking outside try means unlock only runs once the lock is held.
        fairLock.lock()
        try {
            return block()
        } finally {
            fairLock.unlock()
        }
    }
}
