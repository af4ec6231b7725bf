package io.heap.core.contentsquare

import io.heap.core.Heap
import io.heap.core.contentsquare.contract.ContentsquareExternalIntegration

object ContentsquareBridge {

    /**
     * Used to register Contentsquare as an external source.
     *
     * @param contentsquareExternalIntegration ContentsquareExternalIntegration used to register Contentsquare
     */
    @JvmStatic
    fun registerContentsquare(contentsquareExternalIntegration: ContentsquareExternalIntegration?) {
        // Null is passed through unchanged to Heap.
        Heap.registerContentsquareIntegration(contentsquareExternalIntegration)
    }

}
