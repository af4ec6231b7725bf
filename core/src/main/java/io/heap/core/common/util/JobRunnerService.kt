package io.heap.core.common.util

import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.FaultInjector
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs the provided block of code asynchronously or synchronously based on [MODE]. */
class JobRunnerService(private val mode: MODE = MODE.ASYNCHRONOUS): Bailer.Listener {

    init {
        Bailer.addListener(this)
    }

    // Single-thread executor, created on first use and shut down when a bail occurs.
    private val asyncExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }
    /**
     * Executes the provided [block] asynchronously or synchronously.
     */
    fun execute(block: () -> Unit) {
        when (mode) {

            // Locking on the executor pairs with onBail, so no task is submitted after shutdown,
            // which would throw RejectedExecutionException.
            MODE.ASYNCHRONOUS -> synchronized(asyncExecutor) {
                if (!asyncExecutor.isShutdown) asyncExecutor.execute {
                    try {
                        FaultInjector.injectFault(FaultInjector.Type.ASYNC_DISPATCH_FAULT)
                        // Checked again when the task runs, because a bail can happen after the
                        // task was queued.
                        if (Bailer.hasBailed()) return@execute
                        block()
                    }
                    // Re-throw ThreadDeath since it is used to kill a thread
                    catch (td: ThreadDeath) {
                        throw td
                    }
                    catch (t: Throwable) {
                        // Any failure from the block, fault injection included, bails the whole
                        // runner.
                        Bailer.bail(t)
                    }
                }
            }
            MODE.SYNCHRONOUS -> {
                // In this mode, exceptions from block propagate to the caller instead of bailing.
                if (Bailer.hasBailed()) return
                block()
            }
        }
    }

    enum class MODE {
        /**
         * Runs the provided block of code asynchronously on a background executor.
         */
        ASYNCHRONOUS,
        /**
         * Runs the provided block of code synchronously on the caller's thread.
         */
        SYNCHRONOUS
    }

    /**
     * Shuts down the background executor when a bail occurs.
     */
    override fun onBail() {
        // shutdown() lets already-queued tasks still start, so each task relies on its own
        // hasBailed check. Touching the lazy executor here creates it if it was never used.
        if (mode == MODE.ASYNCHRONOUS) synchronized(asyncExecutor) { asyncExecutor.shutdown() }
    }
}
