/*
 * Routes host-facing SDK controls to the current HeapApi through one guard. Each public method
 * runs a private unsafe twin in runCatching, rethrows ThreadDeath and hands any other failure to
 * Bailer.bail. Each twin calls FaultInjector.injectFault before checking Bailer.hasBailed, so
 * anything thrown there is caught by the same wrapper, and it returns early once bailing has
 * happened. Options applied before start are kept in preStartOptions and replayed by start.
 */
package io.heap.core.api

import android.content.Context
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.contract.HeapApi
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.FaultInjector
import io.heap.core.common.bail.FaultInjector.Type
import io.heap.core.upload.contract.ExternalNetworkClient
import io.heap.core.upload.util.MessageUploader
import java.util.Date

object HeapInternal {
    private val heapApi: HeapApi?
        get() = Heap.getHeapApi()

    /**
     * maskTexts replaces this whole value, dropping any earlier overrides, and sets it even when
     * no API exists yet.
     */
    var optionsOverrides: Options? = null

    // Options applied before the SDK was started; replayed once recording starts.
    private var preStartOptions: Pair<String, Options>? = null

    fun maskTexts(value: Boolean) {
        runCatching { unsafeMaskTexts(value) }.onFailure { if (it is ThreadDeath) throw it else Bailer.bail(it) }
    }

    private fun unsafeMaskTexts(value: Boolean) {
        FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
        if (Bailer.hasBailed()) return
        // One flag drives both text and accessibility-label capture.
        optionsOverrides = Options(disableInteractionTextCapture = value, disableInteractionAccessibilityLabelCapture = value)
        heapApi?.applyMaskTextOptions(Date())
    }

    @JvmStatic
    fun start(context: Context, optedIn: Boolean) {
        runCatching { unsafeStart(context, optedIn) }.onFailure { if (it is ThreadDeath) throw it else Bailer.bail(it) }
    }

    private fun unsafeStart(context: Context, optedIn: Boolean) {
        FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
        if (Bailer.hasBailed()) return
        // Uses the getHeapApi overload that takes the context instead of the heapApi property, and
        // calls startRecording without a null check.
        Heap.getHeapApi(context).startRecording(optedIn)

        // Replay comes after startRecording so the stored options go to the API just started;
        // clearing afterwards stops a later start from applying them again.
        preStartOptions?.let { (environmentId, options) -> applyOptions(environmentId, options) }
        preStartOptions = null
    }

    @JvmStatic
    fun applyOptions(environmentId: String, options: Options) {
        runCatching { unsafeApplyOptions(environmentId, options) }.onFailure { if (it is ThreadDeath) throw it else Bailer.bail(it) }
    }

    private fun unsafeApplyOptions(environmentId: String, options: Options) {
        FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
        if (Bailer.hasBailed()) return

        // With no API yet, the call is stored instead; only the latest environment and options
        // survive, since each store overwrites the last.
        heapApi?.applyOptions(environmentId, options) ?: run { preStartOptions = environmentId to options }
    }

    @JvmStatic
    fun pause() {
        runCatching { unsafePause() }.onFailure { if (it is ThreadDeath) throw it else Bailer.bail(it) }
    }

    private fun unsafePause() {
        FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
        if (Bailer.hasBailed()) return
        // Pause, resume, opt-in and opt-out do nothing when no API exists; unlike applyOptions,
        // they are not kept for start.
        heapApi?.pause()
    }

    @JvmStatic
    fun resume() {
        runCatching { unsafeResume() }.onFailure { if (it is ThreadDeath) throw it else Bailer.bail(it) }
    }

    private fun unsafeResume() {
        FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
        if (Bailer.hasBailed()) return
        heapApi?.resume()
    }

    @JvmStatic
    fun optIn() {
        runCatching { unsafeOptIn() }.onFailure { if (it is ThreadDeath) throw it else Bailer.bail(it) }
    }

    private fun unsafeOptIn() {
        FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
        if (Bailer.hasBailed()) return
        heapApi?.optIn()
    }

    @JvmStatic
    fun optOut() {
        runCatching { unsafeOptOut() }.onFailure { if (it is ThreadDeath) throw it else Bailer.bail(it) }
    }

    private fun unsafeOptOut() {
        FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
        if (Bailer.hasBailed()) return
        heapApi?.optOut()
    }

    fun setExternalNetworkClient(externalNetworkClient: ExternalNetworkClient?) {
        runCatching { unsafeSetExternalNetworkClient(externalNetworkClient) }.onFailure { if (it is ThreadDeath) throw it else Bailer.bail(it) }
    }

    private fun unsafeSetExternalNetworkClient(externalNetworkClient: ExternalNetworkClient?) {
        FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
        if (Bailer.hasBailed()) return
        // Stored on MessageUploader, not on an API instance, so it needs no prior start; null is
        // accepted.
        MessageUploader.externalNetworkClient = externalNetworkClient
    }
}
