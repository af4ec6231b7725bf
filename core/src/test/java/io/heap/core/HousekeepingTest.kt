/*
 * Checks the local store's housekeeping. A later start prunes sessions older than the look-back
 * window. A size cap first evicts the oldest session and then refuses new messages. Each test
 * records into a fresh environment and counts stored events by environment id, so events from
 * other tests do not affect the counts.
 */
package io.heap.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HousekeepingTest {
    private fun stored(envId: String, name: String) = storedCustomEvents(name).count { it.envId == envId }

    @Test
    fun startPrunesSessionsOlderThanTheSixDayWindow() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        val envId = startHeap()
        Heap.track("tenDaysAgo", timestamp = Date(now - 10 * day))
        Heap.track("threeDaysAgo", timestamp = Date(now - 3 * day))
        Heap.track("today")
        await { stored(envId, "today").takeIf { it == 1 } }

        // Without an entitlement the window is reset to 6 days, so asking for 1 keeps the 3-day-old session.
        val nextEnvId = startHeap(testOptions().copy(pruningLookBackWindow = 1))
        Heap.track("sentinel")
        await { stored(nextEnvId, "sentinel").takeIf { it == 1 } }
        assertEquals(listOf(0, 1, 1), listOf("tenDaysAgo", "threeDaysAgo", "today").map { stored(envId, it) })
    }

    @Test
    fun oldestSessionIsEvictedAndThenNewMessagesAreRejectedAtTheMaximumSize() {
        // Each of the hundred properties holds 1,000 characters, so one event is about 100,000
        // characters and only about two fit under the 204,800-byte cap below.
        val bulk = (1..100).associate { "p$it" to "x".repeat(1_000) }
        try {
            val envId = startHeap(testOptions().copy(maximumDatabaseSize = 204_800))
            // Dated an hour back so it belongs to the oldest session, which is the one evicted.
            Heap.track("old", bulk, Date(System.currentTimeMillis() - 3_600_000))
            repeat(3) { Heap.track("new", bulk) }
            await { stored(envId, "new").takeIf { it == 2 } }
            // The wait ends at two new events; the extra half second gives a third write time to
            // appear if it were accepted.
            idle(500)
            assertEquals(listOf(0, 2), listOf("old", "new").map { stored(envId, it) })
        } finally {
            // Sets the maximum back to -1 even when an assertion fails, so the small cap does not
            // reach later tests in this process.
            heapApi.dataStoreSdkOperations.setMaximumDatabaseSize(-1)
        }
    }
}
