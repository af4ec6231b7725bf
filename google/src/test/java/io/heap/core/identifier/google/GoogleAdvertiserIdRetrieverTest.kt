/*
 * Checks that ContextInfoBuilder logs a warning when the advertiser id cannot be retrieved without
 * Play services, and leaves the device info's advertiser id as an empty string.
 */
package io.heap.core.identifier.google

import io.heap.core.Heap
import io.heap.core.common.util.ContextInfoBuilder
import io.heap.core.logs.LogChannel
import io.heap.core.logs.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GoogleAdvertiserIdRetrieverTest {
    @Test
    fun coreFindsRetrieverWhichLogsAndGivesNullWithoutPlayServices() {
        val warnings = mutableMapOf<String, Throwable?>()
        // Keeps the throwable of each WARN log under its message text.
        Heap.setLogChannel(object : LogChannel {
            override fun printLog(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
                if (logLevel == LogLevel.WARN) warnings[message] = throwable
            }
        })
        val infoBuilder = ContextInfoBuilder(RuntimeEnvironment.getApplication())

        // Core fetches the id off the main thread.
        thread { infoBuilder.fetchAdvertiserId() }.join()

        // The entry holds the logged throwable, so this passes only if the warning was logged with
        // one attached.
        assertNotNull(warnings["Failed to retrieve advertiser ID. Returning null."])
        assertEquals("", infoBuilder.deviceInfo.advertiserId)
    }
}
