/*
 * Implements WebViewIntegration by delegating every call to one of three places. The session
 * extender and WebView registration go to the WebViewMessageListener singleton. Plain settings go
 * to a HeapJSSettingsHolder, and cookie work goes to a HeapJsCookieManager. Each instance owns its
 * own holder and cookie manager. setSessionExtender, however, writes to the singleton, so the last
 * call from any instance applies to all registered WebViews.
 */
package io.heap.core.web.v4

import android.webkit.ValueCallback
import android.webkit.WebView
import io.heap.core.HeapJsSettings
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.web.HeapJSSettingsHolder
import io.heap.core.web.HeapJsCookieManager
import io.heap.core.web.WebViewMessageListener
import io.heap.core.web.contract.SessionExtender
import io.heap.core.web.contract.WebViewIntegration
import io.heap.core.web.contract.WebViewSettingsHandler
import java.util.Date

class HeapJsWebViewIntegration : WebViewIntegration {
    private val heapJsSettingsHolder: HeapJSSettingsHolder = HeapJSSettingsHolder()
    private val heapJsCookieManager: HeapJsCookieManager = HeapJsCookieManager()

    override fun setSessionExtender(sessionExtender: SessionExtender?) {
        // This is a global write, not per-instance state.
        WebViewMessageListener.sessionExtender = sessionExtender
    }

    override fun register(webView: WebView, allowedOriginRules: Set<String>) {
        WebViewMessageListener.register(webView, allowedOriginRules)
    }

    override fun applySettings(settingsHandler: WebViewSettingsHandler, timestamp: Date) {
        heapJsSettingsHolder.applySettings(settingsHandler, timestamp)
    }

    override fun addHeapJsSettings(heapJsSettings: HeapJsSettings) {
        // This overload only stores settings in the holder. The four-argument overload below
        // writes them through the cookie manager instead.
        heapJsSettingsHolder.addHeapJsSettings(heapJsSettings)
    }

    override fun removeHeapJsCookie(
        heapJsSettings: HeapJsSettings,
        environmentId: String,
        callback: ValueCallback<Boolean>?
    ) {
        // Called on the HeapJsCookieManager type rather than on this instance's
        // heapJsCookieManager field.
        HeapJsCookieManager.removeHeapJsCookie(heapJsSettings, environmentId, callback)
    }

    override fun addHeapJsSettings(
        heapJsSettings: HeapJsSettings,
        environment: EnvironmentStateProtos.EnvironmentState?,
        timestamp: Date,
        callback: ValueCallback<Boolean>?
    ) {
        heapJsCookieManager.addHeapJsSettings(heapJsSettings, environment, timestamp, callback)
    }

    override fun updateAllWebViews(
        environment: EnvironmentStateProtos.EnvironmentState,
        timestamp: Date,
        callback: ValueCallback<Boolean>?
    ) {
        heapJsCookieManager.updateAllWebViews(environment, timestamp, callback)
    }
}
