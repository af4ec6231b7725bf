/*
 * Implements a recording source whose only work happens when recording starts: it loads a bridge
 * class by reflection, creates an instance with its no-argument constructor, and calls one method
 * on it with the Application given at construction. Every other lifecycle callback does nothing,
 * and both pageview hooks return null.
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
 * Source that notifies the Contentsquare telemetry bridge, when it is on the classpath,
 * that recording has started.
 *
 * The telemetry interface is looked up by reflection; if it is not available the attempt
 * is logged and ignored.
 */
internal class TelemetrySource(val application: Application) : Source {

    override val name: String
        get() = "telemetry"
    override val version: String
        get() = "0.8.2"

    override suspend fun onStartRecording(options: Options) {
        // Catching Throwable covers a missing class or method, an inaccessible constructor and
        // anything thrown inside the invoked method, so recording start continues in each case.
        try {
                val telemetryInterfaceClass = Class.forName(
                    "com.contentsquare.android.api.bridge.telemetry.TelemetryInterface"
                )
                val notifyPAisStartedMethod =
                    telemetryInterfaceClass.getDeclaredMethod(
                        "notifyPAisStarted",
                        Application::class.java
                    )
                // A new instance is created on every start, and nothing keeps a reference to it.
                val telemetryInterface = telemetryInterfaceClass.getDeclaredConstructor().newInstance()
                notifyPAisStartedMethod.invoke(telemetryInterface, application)
        } catch (t: Throwable) {
            // The source name is passed so the trace is tagged "telemetry".
            HeapLogger.trace(
                "TelemetryInterface not present. " +
                        "Ignoring attempt to send telemetry data.",
                name, t
            )
        }
    }

    /**
     * Start keeps no state, so there is nothing to undo here.
     */
    override suspend fun onStopRecording() {}

    override suspend fun onSessionStart(
        sessionId: String,
        timestamp: Date,
        foregrounded: Boolean
    ) {
    }
    override suspend fun onApplicationForegrounded(timestamp: Date) {}
    override suspend fun onApplicationBackgrounded(timestamp: Date) {}
    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {}
    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? = null
    override suspend fun reissuePageview(
        pageview: Pageview,
        sessionId: String,
        timestamp: Date
    ): Pageview? = null
}
