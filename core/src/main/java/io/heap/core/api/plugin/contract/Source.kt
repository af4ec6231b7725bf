package io.heap.core.api.plugin.contract

import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.model.Pageview
import java.util.Date

/**
 * A plugin that can receive and manage state, and may also be capable of providing pageviews.
 */
interface Source {
    /**
     * name and version identify this source plugin.
     */
    val name: String
    val version: String

    suspend fun onStartRecording(options: Options)
    suspend fun onStopRecording()
    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)
    suspend fun onApplicationForegrounded(timestamp: Date)
    suspend fun onApplicationBackgrounded(timestamp: Date)
    suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date)
    /**
     * May return null when the source has no pageview to provide, and so may reissuePageview.
     */
    suspend fun activePageview(sessionId: String, timestamp: Date): Pageview?
    suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview?
}
