/*
 * Contract for one WebView integration. WebViewIntegrationHandler finds it through ServiceLoader
 * and forwards its calls to it. Every callback parameter defaults to null.
 */
package io.heap.core.web.contract

import android.webkit.ValueCallback
import android.webkit.WebView
import io.heap.core.HeapJsSettings
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date

interface WebViewIntegration {

    fun register(webView: WebView, allowedOriginRules: Set<String>)

    fun applySettings(settingsHandler: WebViewSettingsHandler, timestamp: Date)

    fun addHeapJsSettings(heapJsSettings: HeapJsSettings)

    fun addHeapJsSettings(
        heapJsSettings: HeapJsSettings,
        environment: EnvironmentState?,
        timestamp: Date,
        callback: ValueCallback<Boolean>? = null
    )

    fun updateAllWebViews(
        environment: EnvironmentState,
        timestamp: Date,
        callback: ValueCallback<Boolean>? = null
    )

    fun removeHeapJsCookie(
        heapJsSettings: HeapJsSettings,
        environmentId: String,
        callback: ValueCallback<Boolean>? = null
    )

    /**
     * Accepts null, although the handler passes only non-null extenders.
     */
    fun setSessionExtender(sessionExtender: SessionExtender?)
}
