/*
 * Stand-in for the TelemetryInterface of another vendor's SDK, which cannot be had here. Core's
 * telemetry/TelemetrySource looks it up by reflection when recording starts; this one records and
 * prints that it was told.
 */
package com.contentsquare.android.api.bridge.telemetry

import android.app.Application
import java.util.concurrent.CopyOnWriteArrayList

class TelemetryInterface {
    fun notifyPAisStarted(application: Application) {
        println("TelemetryInterface: told that recording started in ${application.packageName}")
        startedIn.add(application.packageName)
    }

    companion object {
        /** The package of each application that was reported as started. */
        val startedIn = CopyOnWriteArrayList<String>()
    }
}
