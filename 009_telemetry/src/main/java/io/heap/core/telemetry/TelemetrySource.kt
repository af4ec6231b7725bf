/*
 * A plugin source that, each time recording starts, looks up a telemetry bridge class by
 * reflection and calls its notify method with the application. Any failure on that path is only
 * logged. Every other lifecycle callback does nothing, and both pageview queries return null.
 */
package io.heap.core.telemetry

import android.app.Application

import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.logs.HeapLogger

import java.util.Date

/**
 * Notifies the TelemetryInterface, when it is present, that recording has started.
 *
 * The TelemetryInterface class is looked up via reflection, so the source does nothing
 * beyond logging a trace message when the class is not available.
 */
class TelemetrySource(val application: Application) : Source {
    /**
     * Also used as the tag for the trace log below.
     */
    override val name: String = "telemetry"
    override val version: String = "0.8.4"

    override suspend fun onStartRecording(options: Options) {
        try {
            // Throws ClassNotFoundException when the bridge is absent, which the catch below
            // handles.
            val telemetryClass =
                Class.forName("com.contentsquare.android.api.bridge.telemetry.TelemetryInterface")
            val notifyPAisStarted =
                telemetryClass.getDeclaredMethod("notifyPAisStarted", Application::class.java)
            // Needs a public no-argument constructor and builds a fresh instance on each start.
            val telemetry = telemetryClass.getDeclaredConstructor().newInstance()
            notifyPAisStarted.invoke(telemetry, application)
        } catch (t: Throwable) {
            // Catching Throwable also covers a missing method or constructor, and errors thrown
            // inside the bridge, which arrive wrapped in InvocationTargetException.
            HeapLogger.trace(
                "TelemetryInterface not present. Ignoring attempt to send telemetry data.",
                name,
                t
            )
        }
    }

    override suspend fun onStopRecording() = Unit

    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) =
        Unit

    override suspend fun onApplicationForegrounded(timestamp: Date) = Unit

    override suspend fun onApplicationBackgrounded(timestamp: Date) = Unit

    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) = Unit

    /**
     * Always null, so this source never supplies or reissues pageviews.
     */
    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? = null

    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? =
        null
}
