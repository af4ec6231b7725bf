/*
 * Schedules repeated batch uploads on a dedicated background thread. It uses the minimum delay
 * after a successful upload and backs off to the maximum after a failure, an empty state or no
 * network. startUploading stores the collaborators, starts the thread and posts the runner; the
 * runner then reposts itself for as long as running stays true. attemptUpload triggers an
 * immediate run, throttled by the time since the last run, and reports the outcome once on the
 * main thread. After stopUploading has been called, any later call to start, stop or attempt
 * throws, so each instance can be used only once.
 */
package io.heap.core.upload.coordinator

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process.THREAD_PRIORITY_BACKGROUND

import androidx.annotation.VisibleForTesting

import io.heap.core.api.contract.UploadCallback
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.FaultInjector
import io.heap.core.common.bail.HeapException
import io.heap.core.common.contract.DataStoreUploaderOperations
import io.heap.core.common.contract.DataUploaderService
import io.heap.core.common.contract.UploadCoordinatorService
import io.heap.core.logs.HeapLogger
import io.heap.core.state.StateManager
import io.heap.core.state.model.State
import io.heap.core.upload.util.LooperCompat
import io.heap.core.upload.util.NetworkMonitor

import java.util.concurrent.atomic.AtomicBoolean

class BatchUploadCoordinatorService(context: Context) : UploadCoordinatorService {

    /**
     * Only positive values are applied. For example, 20000 sets the minimum to 20000 ms and the
     * maximum to 80000 ms. Zero or negative values leave all three intervals unchanged.
     */
    override var uploadInterval: Long = 15000
        // Upload interval validation
        set(value) {
            if (value > 0) {
                field = value
                minUploadInterval = value
                maxUploadInterval = value * 4
            }
        }

    /**
     * Used as the delay after a successful upload, the delay before the first run, and the
     * throttle window for manual attempts.
     */
    @VisibleForTesting
    internal var minUploadInterval: Long = uploadInterval

    /**
     * Backoff delay used after a failed upload, an empty state or no network; it is 60000 ms by
     * default.
     */
    @VisibleForTesting
    internal var maxUploadInterval: Long = uploadInterval * 4

    /**
     * running is true between start and stop. stopped latches on the first stopUploading call and
     * is never reset.
     */
    private val running = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in startUploading; attemptUpload and stopUploading only use it once running has
     * been set.
     */
    private lateinit var handler: Handler
    private val networkMonitor = NetworkMonitor(context)
    private lateinit var dataUploaderService: DataUploaderService
    private lateinit var dataStoreUploaderOperations: DataStoreUploaderOperations
    private lateinit var stateManager: StateManager
    private lateinit var envId: String
    private val netThread: HandlerThread = HandlerThread(
        "heap-net-handler",
        THREAD_PRIORITY_BACKGROUND
    )
    /**
     * Time in ms at which the runner last rescheduled itself. It starts at 0, so the first manual
     * attempt always passes the throttle check.
     */
    private var lastUploadTime: Long = 0
    /**
     * Volatile because attemptUpload sets it on the caller's thread while the runner clears it on
     * the net thread.
     */
    @Volatile private var uploadCallback: UploadCallback? = null

    private val batchUploadRunner = object : Runnable {
        override fun run() {
            try {
                unsafeRun()
            } catch (td: ThreadDeath) {
                throw td
            } catch (t: Throwable) {
                // Uncaught top-level exception handler.
                Bailer.bail(t)
            }
        }

        fun unsafeRun() {
            FaultInjector.injectFault(FaultInjector.Type.HANDLER_FAULT)
            // A run that executes after running has been cleared neither uploads nor reschedules.
            if (!running.get()) return
            if (Bailer.hasBailed()) {
                stopUploading()
                return
            }
            // Backoff is the default, and only a successful upload shortens it. With the default
            // 15000 ms interval, a success reschedules in 15000 ms and anything else in 60000 ms.
            var rescheduleTime = maxUploadInterval
            var success = false

            if (networkMonitor.connected) {
                val state = stateManager.currentState()

                // An empty state is treated like a failure: nothing is uploaded and the maximum
                // interval applies.
                if (state != State.EMPTY) {
                    success = dataUploaderService.uploadEverything(
                        dataStoreUploaderOperations,
                        state.environment,
                        state.options.messageBatchMessageLimit,
                        state.options.maximumBatchCountPerUpload
                    )

                    rescheduleTime = if (success) minUploadInterval else maxUploadInterval
                } else {
                    HeapLogger.trace(
                        "Current environment state is empty. Uploader is " +
                            "pushing back to max upload interval."
                    )
                }
            } else {
                HeapLogger.warn("No active network connection found. Heap will try again later.")
            }

            // Reported even when no upload was tried, so a pending manual callback receives false
            // when there is no network or the state is empty.
            postIrregularUploadResult(success)

            // Rechecked because a bail can happen while the upload is running.
            if (Bailer.hasBailed()) {
                stopUploading()
                return
            }

            // The loop continues only through this repost, so clearing running ends it.
            if (running.get()) {
                lastUploadTime = System.currentTimeMillis()
                handler.postDelayed(
                    this,
                    rescheduleTime
                )
            }
        }
    }

    override
    fun startUploading(
        envId: String,
        dataUploaderService: DataUploaderService,
        dataStoreUploaderOperations: DataStoreUploaderOperations,
        stateManager: StateManager
    ): Boolean {
        if (stopped.get()) {
            throw HeapException("Upload coordinator cannot be used after being stopped.")
        }
        // A second start while already running is ignored and returns false, and the first set of
        // collaborators is kept.
        if (!running.get()) {
            this.envId = envId
            this.dataUploaderService = dataUploaderService
            this.dataStoreUploaderOperations = dataStoreUploaderOperations
            this.stateManager = stateManager

            running.set(true)
            // The thread must be started before its looper is read to build the handler.
            netThread.start()
            handler = Handler(netThread.looper)
            // The first run waits for the minimum interval instead of firing immediately.
            handler.postDelayed(batchUploadRunner, minUploadInterval)
            return true
        }
        HeapLogger.trace(
            "Upload coordinator is already running. Call to startUploading will be ignored."
        )
        return false
    }

    override fun stopUploading() {
        // getAndSet makes stopping one-shot. A stop before any start sets the latch and then
        // throws below, which leaves the instance unusable.
        if (stopped.getAndSet(true)) {
            throw HeapException("Upload coordinator cannot be used after being stopped.")
        }

        if (running.getAndSet(false)) {
            // Pending runs are removed before the looper quits, so no delayed upload fires
            // afterwards.
            handler.removeCallbacks(batchUploadRunner)
            LooperCompat.quit(handler.looper)
        } else {
            throw HeapException("Uploader cannot be stopped if it's not running.")
        }
    }

    override
    fun attemptUpload(callback: UploadCallback?) {
        if (stopped.get()) throw HeapException("Upload coordinator cannot be used after being " +
            "stopped.")
        // Attempts made before start are ignored, and their callback is never invoked.
        if (running.get()) {
            // A newer callback replaces an older one that has not been reported yet, and that
            // older callback is never called.
            uploadCallback = callback
            // With a 15000 ms minimum, an attempt 10000 ms after the last reschedule is refused.
            // At 15000 ms or later, the pending delayed run is replaced by an immediate one.
            if (System.currentTimeMillis() - lastUploadTime >= minUploadInterval) {
                handler.removeCallbacks(batchUploadRunner)
                handler.post(batchUploadRunner)
            } else {
                HeapLogger.warn(
                    "Too soon since last upload. Manual batch upload attempt will be ignored."
                )
                // The refused attempt reports false to the callback that was just stored.
                postIrregularUploadResult(false)
            }
        }
    }

    /**
     * Clears the callback, then reports to it on the main thread, so each stored callback is invoked
     * at most once, with the result of its own attempt.
     */
    private fun postIrregularUploadResult(success: Boolean) {
        uploadCallback?.also {
            uploadCallback = null
            mainHandler.post {
                it.onUploadAttemptComplete(success)
            }
        }
    }

    /**
     * Lazily creates one coordinator per Provider and returns that same instance on every access,
     * so all callers share its single-use lifecycle.
     */
    class Provider(context: Context) : UploadCoordinatorService.Provider {
        private val instance: BatchUploadCoordinatorService by lazy {
            BatchUploadCoordinatorService(context)
        }

        override val uploadCoordinatorService: UploadCoordinatorService get() = instance
    }
}
