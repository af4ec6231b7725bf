/*
 * Holds a mutable, nullable external integration reference that stays null until something assigns
 * it.
 */
package io.heap.core.api.plugin.util

import io.heap.core.contentsquare.contract.ContentsquareExternalIntegration

class ContentsquareExternalIntegrationProvider {
    var contentsquareExternalIntegration: ContentsquareExternalIntegration? = null
}
