/*
 * Checks that the log level set on Heap filters what reaches a custom log channel. It uses two
 * calls known to log: tracking an empty name, and extending a session without an entitlement.
 */
package io.heap.core

import io.heap.core.logs.LogChannel
import io.heap.core.logs.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    @Test
    fun messagesBelowTheLevelAreNotDelivered() {
        val delivered = CopyOnWriteArrayList<Pair<LogLevel, String>>()
        Heap.setLogChannel(object : LogChannel {
            override fun printLog(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
                delivered.add(logLevel to message)
            }
        })
        startHeap()
        fun emptyNameAndExtension(level: LogLevel): List<LogLevel> {
            Heap.setLogLevel(level)
            delivered.clear()
            Heap.track("")
            Heap.extendCurrentSession()
            // Only the two expected messages are kept, so other logs from the start or the store
            // do not change the lists.
            return delivered.filter { "Event name is empty" in it.second || "requires an entitlement" in it.second }
                .map { it.first }
        }

        // The empty name logs at DEBUG and the missing entitlement at INFO, so INFO drops the
        // first message and NONE drops both.
        assertEquals(listOf(LogLevel.DEBUG, LogLevel.INFO), emptyNameAndExtension(LogLevel.DEBUG))
        assertEquals(listOf(LogLevel.INFO), emptyNameAndExtension(LogLevel.INFO))
        assertEquals(emptyList<LogLevel>(), emptyNameAndExtension(LogLevel.NONE))
        // No custom event is stored, so each empty-name track was refused at every level.
        assertEquals(emptyList<Any>(), storedMessages().filter { it.event.hasCustom() })
    }
}
