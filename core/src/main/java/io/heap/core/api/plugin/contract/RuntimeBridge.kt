package io.heap.core.api.plugin.contract

import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.model.Pageview
import java.util.Date

/**
 * A broad plugin that receives notification of changes in the core state, and may also be capable
 * of reissuing pageviews.
 */
interface RuntimeBridge {
    suspend fun onStartRecording(options: Options)
    suspend fun onStopRecording()
    /**
     * foregrounded reports whether the application was foregrounded when the session started.
     */
    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)
    suspend fun onApplicationForegrounded(timestamp: Date)
    suspend fun onApplicationBackgrounded(timestamp: Date)
    suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date)
    /**
     * Returns a new Pageview instead of changing the argument, since Pageview properties are
     * read-only vals.
     */
    suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview?
}
