/*
 * Supplies a new HeapJsCookieManager each time it is invoked.
 */
package io.heap.core.api

import io.heap.core.support.HeapJsCookieManager

internal object HeapJsCookieManagerProvider : () -> HeapJsCookieManager {
  override operator fun invoke() = HeapJsCookieManager()
}
