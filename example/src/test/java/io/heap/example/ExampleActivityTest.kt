/*
 * Launches ExampleActivity and polls every 20 ms, for up to five seconds, until
 * TelemetryInterface.startedIn has an entry. It then expects exactly one entry: this app's
 * package.
 */
package io.heap.example

import com.contentsquare.android.api.bridge.telemetry.TelemetryInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {
    @Test
    fun startingRecordingTellsTheTelemetryInterface() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 5_000
        while (TelemetryInterface.startedIn.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // startedIn is a companion-level list, so a second report in the same process would fail
        // this check.
        assertEquals(listOf(activity.packageName), TelemetryInterface.startedIn)
    }
}
