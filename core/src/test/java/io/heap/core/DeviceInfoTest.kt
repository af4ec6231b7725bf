/*
 * Checks what Heap records about the device, and that telemetry without its interface class only
 * traces and does not stop events from being stored.
 */
package io.heap.core

import io.heap.core.common.proto.CommonProtos.DeviceInfo.DeviceType
import io.heap.core.common.util.ContextInfoBuilder
import io.heap.core.logs.LogChannel
import io.heap.core.logs.LogLevel
import io.heap.core.telemetry.TelemetrySource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** What Heap learns of the device and host at start. */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    @Test
    fun messagesCarryTheResourceDeviceTypeAndNoIdWithoutAProvider() {
        // Both capture flags are on, so the empty ids below come from the lack of a provider
        // rather than from the options.
        startHeap(testOptions().copy(captureAdvertiserId = true, captureVendorId = true))
        Heap.track("seen")

        val device = await { storedCustomEvents("seen").firstOrNull() }.device
        assertEquals(DeviceType.DEVICE_TYPE_MOBILE, device.type)
        // Core ships no advertiser or vendor id provider: nothing is captured and recording goes on.
        assertEquals("" to "", device.advertiserId to device.vendorId)

        // A Chromebook counts as a desktop, whatever the resource says.
        val application = RuntimeEnvironment.getApplication()
        // A new ContextInfoBuilder is made after the feature is set, so it reads the changed
        // package manager.
        shadowOf(application.packageManager).setSystemFeature("org.chromium.arc", true)
        assertEquals(DeviceType.DEVICE_TYPE_DESKTOP, ContextInfoBuilder(application).deviceInfo.type)
    }

    @Test
    fun withoutTelemetryInterfaceTheTelemetrySourceOnlyTraces() {
        val traces = CopyOnWriteArrayList<Throwable?>()
        // The channel and the TRACE level are set before startHeap, so traces from startup are
        // caught; only TRACE lines from the telemetry source are kept.
        Heap.setLogChannel(object : LogChannel {
            override fun printLog(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
                if (logLevel == LogLevel.TRACE && source == "telemetry") traces.add(throwable)
            }
        })
        Heap.setLogLevel(LogLevel.TRACE)
        startHeap()
        Heap.track("after telemetry")

        assertTrue(heapApi.sourceManager.currentSources["telemetry"] is TelemetrySource)
        // The first such trace carries a ClassNotFoundException, and the next line shows that
        // events are still stored afterwards.
        assertTrue(await { traces.firstOrNull() } is ClassNotFoundException)
        await { storedCustomEvents("after telemetry").firstOrNull() }
        Heap.setLogLevel(LogLevel.INFO)
    }
}
