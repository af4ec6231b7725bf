/*
 * Buffers HeapJsSettings until applySettings drains the buffer and replays each entry onto a
 * HeapApi once per recorded add, all with the caller's timestamp.
 */
package io.heap.core.support

import io.heap.core.HeapJsSettings
import io.heap.core.api.contract.HeapApi
import java.util.Date

class HeapJSSettingsHolder {
  private val manager = HeapJsCookieManager()

  fun addHeapJsSettings(settings: HeapJsSettings) {
    manager.addHeapJsSettings(settings, null, Date())
  }

  fun removeHeapJsSettings(settings: HeapJsSettings) {
    manager.removeHeapJsSettings(settings)
  }

  fun applySettings(heapApi: HeapApi, timestamp: Date) {
    val deletedSettings = manager.removeAllSettings()

    for ((settings, numberOfAdds) in deletedSettings.entries) {
      // A count of zero gives an empty range, so that entry is dropped.
      for (i in 1..numberOfAdds) {
        heapApi.addHeapJsSettings(settings, timestamp)
      }
    }
  }
}
