/*
 * Loads a single WebViewIntegration implementation through ServiceLoader and forwards each call to
 * it. The lookup runs lazily, on first use, and its result is cached, including a null result.
 * When no implementation or more than one is found, every forwarding method does nothing.
 */
package io.heap.core.web

import android.webkit.ValueCallback
import android.webkit.WebView
import io.heap.core.HeapJsSettings
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.logs.HeapLogger
import io.heap.core.web.contract.SessionExtender
import io.heap.core.web.contract.WebViewIntegration
import io.heap.core.web.contract.WebViewSettingsHandler
import java.util.Date
import java.util.NoSuchElementException
import java.util.ServiceLoader

internal object WebViewIntegrationHandler {
    /**
     * Because of lazy, the service lookup and its debug logging happen at most once, however many
     * methods are called.
     */
    private val webViewIntegration: WebViewIntegration? by lazy {
        val serviceLoader = ServiceLoader.load(
            WebViewIntegration::class.java,
            WebViewIntegrationHandler::class.java.classLoader
        )
        // count() walks the whole loader. With two or more providers, null is returned so no
        // integration is picked at random.
        if (serviceLoader.count() > 1) {
            HeapLogger.debug("More than one Heap WebView integration was found. WebView " +
                "integrations will not function. Make sure that only one Heap WebView " +
                "integration is included in your project.")
            // The class-name list is built only inside the lambda passed to the logger, for
            // example "\n\tA\n\tB" for two providers.
            HeapLogger.debug {
                "The following WebView integrations were found: " +
                serviceLoader.fold("") { list, integration ->
                    "$list\n\t${integration.javaClass.name}"
                }
            }
            null
        } else try {
            // first() throws NoSuchElementException when the loader is empty, which is caught
            // below. also() logs the chosen class and returns it unchanged.
            serviceLoader.first()?.also {
                HeapLogger.debug("Heap WebView integration found with class name " +
                    "${it.javaClass.name}.")
            }
        } catch (e: NoSuchElementException) {
            HeapLogger.debug("No Heap WebView integration found. All WebView interactions " +
                "captured by heap.js will be in a separate session.")
            null
        }
    }

    fun register(webView: WebView, allowedOriginRules: Set<String>) {
        webViewIntegration?.register(webView, allowedOriginRules)
    }

    fun addHeapJsSettings(heapJsSettings: HeapJsSettings) {
        webViewIntegration?.addHeapJsSettings(heapJsSettings)
    }

    /**
     * No callback is passed, so the interface's default of null applies.
     */
    fun addHeapJsSettings(
        heapJsSettings: HeapJsSettings,
        environment: EnvironmentState,
        timestamp: Date
    ) {
        webViewIntegration?.addHeapJsSettings(heapJsSettings, environment, timestamp)
    }

    fun removeHeapJsCookie(settings: HeapJsSettings, environmentId: String, callback: ValueCallback<Boolean>? = null) {
        webViewIntegration?.removeHeapJsCookie(settings, environmentId, callback)
    }

    /**
     * A null handler skips the call, because the interface takes a non-null
     * WebViewSettingsHandler.
     */
    fun applySettings(settingsHandler: WebViewSettingsHandler?, timestamp: Date) {
        settingsHandler?.let {
            webViewIntegration?.applySettings(settingsHandler, timestamp)
        }
    }

    fun updateAllWebViews(
        environment: EnvironmentState,
        timestamp: Date,
        callback: ValueCallback<Boolean>? = null
    ) {
        webViewIntegration?.updateAllWebViews(environment, timestamp, callback)
    }

    fun setSessionExtender(sessionExtender: SessionExtender) {
        webViewIntegration?.setSessionExtender(sessionExtender)
    }
}
