/*
 * Checks the identity and session getters after a fresh start. The tracked event must carry the
 * same user and session the getters report. An expired or stopped session must read as null.
 */
package io.heap.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityAndSessionTest {
    @Test
    fun gettersReportTheRecordedEnvironmentUserAndSession() {
        val envId = startHeap()
        assertEquals(envId, Heap.getEnvironmentId())
        assertNull(Heap.getIdentity())
        Heap.identify("ada@example.com")
        // On a fresh start getSessionId alone gives null, so the session is fetched before the
        // event is tracked.
        val sessionId = Heap.fetchSessionId()
        Heap.track("seen")

        val event = await { storedCustomEvents("seen").firstOrNull() }
        assertEquals("ada@example.com", Heap.getIdentity())
        assertEquals(event.userId, Heap.getUserId())
        assertEquals(event.sessionInfo.id, sessionId)
        assertEquals(sessionId, Heap.getSessionId())
    }

    @Test
    fun anExpiredSessionIsNullUntilFetchedAnew() {
        startHeap()
        assertNull(Heap.getSessionId())
        val first = Heap.fetchSessionId()!!
        // After expiry the getter gives null rather than starting a session; only fetchSessionId
        // makes a new one, with a different id.
        expireSession()

        assertNull(Heap.getSessionId())
        val second = Heap.fetchSessionId()!!
        assertNotEquals(first, second)
        assertEquals(second, Heap.getSessionId())
        Heap.stopRecording()
        assertNull(Heap.getUserId())
        assertNull(Heap.getSessionId())
    }
}
