package io.heap.core.api.contract

/**
 * Receives only a success flag; no error detail is passed on failure.
 */
interface UploadCallback {
    /**
     * Called when an upload attempt completes.
     */
    fun onUploadAttemptComplete(success: Boolean)
}
