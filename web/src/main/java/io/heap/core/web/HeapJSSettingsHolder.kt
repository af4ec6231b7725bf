package io.heap.core.web

import io.heap.core.HeapJsSettings
import io.heap.core.web.contract.WebViewSettingsHandler

import java.util.Date

/**
 * Stores Heap JS settings until they are applied to a WebView settings handler
 */
internal class HeapJSSettingsHolder {
  private val manager = HeapJsCookieManager()

  fun addHeapJsSettings(settings: HeapJsSettings) {
    // Pass a null environment so that no cookie is written yet
    manager.addHeapJsSettings(settings, null, Date())
  }

  fun removeHeapJsSettings(settings: HeapJsSettings) {
    manager.removeHeapJsSettings(settings)
  }

  fun applySettings(settingsHandler: WebViewSettingsHandler, timestamp: Date) {
    // Remove all current settings and hand each one over as many times as it was added
    val currentSettings = manager.removeAllSettings()
    // The value is the add count, so settings added twice reach the handler twice and keep the
    // same reference count there.
    currentSettings.forEach { (settings, count) ->
      for (i in 1..count) {
        settingsHandler.addHeapJsSettings(settings, timestamp)
      }
    }
  }
}
