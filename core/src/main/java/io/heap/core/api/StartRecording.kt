package io.heap.core.api

import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State
import java.util.Date

/**
 * Start recording events collected by each [Source] when the start method is invoked by developers.
 *
 * @param sourceEntry the registered name and [Source] to start.
 * @param state the state of the SDK when the SDK is started.
 * @param outcomes the [Outcomes] of the current unit of work being committed to the data store.
 * @param isInForeground an indicator as to whether the application is currently in the foreground.
 * @param timestamp the timestamp of start.
 * @param currentActivity the current activity of the application, or null.
 */
internal suspend fun startRecording(
    sourceEntry: Map.Entry<String, Source>,
    state: State,
    outcomes: Outcomes,
    isInForeground: Boolean,
    timestamp: Date,
    currentActivity: ActivityInfo?
) {
    // Every source is started with the options, whatever the outcomes.
    sourceEntry.value.onStartRecording(state.options)
    // When this unit of work created a session, the foreground callbacks below are skipped.
    if (outcomes.sessionCreated) return
    if (isInForeground) sourceEntry.value.onApplicationForegrounded(timestamp)
    // Runs whether or not the app is in the foreground.
    currentActivity?.let { activityInfo -> sourceEntry.value.onActivityForegrounded(activityInfo, timestamp) }
}
