/*
 * Acts as a plugin source that does work only when recording starts: it looks up a telemetry
 * bridge class by name through reflection and passes it the application. Every other lifecycle
 * callback does nothing, and both pageview queries return null, so this source never supplies a
 * pageview.
 */
package io.heap.core.telemetry

import android.app.Application

import io.heap.core.BuildConfig
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.logs.HeapLogger

import java.util.Date

class TelemetrySource(val application: Application) : Source {
    override val name: String = "telemetry"

    override suspend fun onStartRecording(options: Options) {
        // Tells the Contentsquare telemetry bridge, when it is on the classpath, that recording has started.
        try {
            // Reflection avoids a compile-time dependency; if the class is absent, this throws and
            // falls through to the catch below.
            val bridgeInterfaceClass = Class.forName("com.contentsquare.android.api.bridge.telemetry.TelemetryInterface")
            val notifyPAisStartedMethod = bridgeInterfaceClass.getDeclaredMethod("notifyPAisStarted", Application::class.java)
            // A fresh instance is built through the no-argument constructor on each recording
            // start, and the method is invoked with the stored application.
            notifyPAisStartedMethod.invoke(bridgeInterfaceClass.getDeclaredConstructor().newInstance(), application)
        } catch (t: Throwable) {
            HeapLogger.trace("TelemetryInterface not present. Ignoring attempt to send telemetry data.", name, t)
        }
    }

    override suspend fun onStopRecording() {
    }

    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {
    }

    override suspend fun onApplicationForegrounded(timestamp: Date) {
    }

    override suspend fun onApplicationBackgrounded(timestamp: Date) {
    }

    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {
    }

    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? {
        return null
    }

    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? {
        return null
    }

    override val version: String = BuildConfig.VERSION_NAME
}
