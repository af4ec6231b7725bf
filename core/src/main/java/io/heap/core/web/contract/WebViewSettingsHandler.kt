/*
 * Receives heap.js settings with a timestamp, passed to WebViewIntegration.applySettings.
 */
package io.heap.core.web.contract

import io.heap.core.HeapJsSettings
import java.util.Date

interface WebViewSettingsHandler {
    fun addHeapJsSettings(heapJsSettings: HeapJsSettings, timestamp: Date)
}
