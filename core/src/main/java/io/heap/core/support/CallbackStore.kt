package io.heap.core.support

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Stores callbacks and matches them with their corresponding callback ids so
 * they can be resolved asynchronously in the event of a successful call or
 * error.
 */
public class CallbackStore {
    /**
     * Locks the store in order to prevent event loss and concurrency issues.
     */
    public val fairLock: FairLock = FairLock()

    /**
     * Internal store to manage callbacks.
     *
     * K: Callback ID
     *
     * V: Callback
     */
    private val callbacks: MutableMap<String, Entry> = mutableMapOf()

    /**
     * Adds a callback to the store so that it can be invoked once a response
     * is received, corresponding to its callback id.
     *
     * @param timeoutMillis The number of milliseconds to wait before invoking the
     * callback  with an `Throwable`.
     *
     * @param callback The callback to add.
     *
     * @return The callback id.
     */
    public fun add(timeoutMillis: Long, callback: (Result<Any?>) -> Unit): String =
        fairLock {
            val callbackId = UUID.randomUUID().toString()

            // Each callback gets its own daemon timer thread, so a pending timeout never keeps the
            // JVM alive. resolve() cancels the timer, ending that thread.
            val timer: Timer = Timer(true).apply {
                schedule(
                    object : TimerTask() {
                        // The timer task takes the same lock as add(), so even a zero timeout
                        // waits until the entry below is stored. A negative timeoutMillis makes
                        // schedule throw before the entry is stored.
                        override fun run(): Unit = fairLock {
                            resolve(
                                callbackId,
                                Result.failure(Throwable("A timeout occurred while waiting for the bridge."))
                            )
                        }
                    },
                    timeoutMillis
                )
            }

            callbacks[callbackId] = Entry(
                callback = callback,
                timer = timer
            )

            return@fairLock callbackId
        }

    /**
     * Returns the set of outstanding callback ids.
     */
    public fun getCallbackIds(): Set<String> =
        fairLock { callbacks.keys.toSet() }

    /**
     * Removes all outstanding callbacks from the store and invokes them with a
     * `Throwable`.
     */
    public fun cancelAll(): Unit = fairLock {
        // Iterate over a snapshot, since resolving removes entries from the map.
        callbacks.keys.toList().forEach {
            resolve(it, Result.failure(Throwable("All callbacks cancelled.")))
        }
    }

    /**
     * Dispatches the event according to its callback id.
     *
     * @param callbackId The callback id.  Should never be `null`.
     *
     * @param data Data that should be forwarded to the callback.  May be
     * `null`.
     *
     * @param error An error message for the callback.  May be `null`.
     */
    public fun dispatch(callbackId: String, data: Any?, error: String?): Unit = fairLock {
        resolve(
            callbackId,
            if (error != null) {
                // A non-null error wins even when data is also present.
                Result.failure(Throwable(error))
            } else {
                Result.success(data)
            }
        )
    }

    /**
     * Resolves an individual callback once a response is received or the
     * timeout elapses.
     *
     * @param callbackId The id of the callback to invoke.
     *
     * @param result The result to pass to the callback.
     */
    private fun resolve(callbackId: String, result: Result<Any?>) {
        // Removing before invoking means each callback runs at most once. A later dispatch or
        // timeout for the same id finds nothing and returns.
        val entry = callbacks.remove(callbackId) ?: return
        entry.timer.cancel()
        // The callback runs while the lock is held. The lock is reentrant, so the callback may
        // call back into this store on the same thread.
        entry.callback.invoke(result)
    }

    private data class Entry(
        val callback: (Result<Any?>) -> Unit,
        val timer: Timer
    )
}
