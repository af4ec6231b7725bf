package io.heap.core.contentsquare.contract

import java.util.Date

interface ContentsquareExternalIntegration {

    fun setContentsquareMethods(methods: ContentsquareMethods)

    fun onTrackHeapPageview(componentOrClassName: String?, timestamp: Date)

    /**
     * Called when a session starts.
     */
    fun onSourcesNotifiedOfSessionStart()

    /**
     * Called when a session is resumed.
     */
    fun onSessionResumed()

    /**
     * Declared var, so every implementation must supply both a getter and a setter.
     */
    var currentSessionCameFromContentSquare: Boolean
}
