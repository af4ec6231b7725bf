/*
 * Checks how Heap shares sessions with a registered session integration. The test Integration
 * receives a ContentsquareMethods handle, calls extendOrCreateSession on it, and records each
 * callback it gets as a string. The tests then assert on three things: the returned triplet of
 * environment, user and session ids; the session expiration read from Heap's state; and which
 * callbacks arrived. A session that the integration creates is flagged as coming from it, while
 * Heap's own sessions are not.
 */
package io.heap.core

import io.heap.core.api.HeapInternal
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.contentsquare.ContentsquareBridge
import io.heap.core.contentsquare.HeapGoldenTriplet
import io.heap.core.contentsquare.contract.ContentsquareExternalIntegration
import io.heap.core.contentsquare.contract.ContentsquareMethods
import io.heap.core.contentsquare.contract.SessionTimeoutProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** Contentsquare's side of the bridge, as its SDK would write it: keeps the methods and records the callbacks. */
private class Integration(override val sessionTimeout: Int) : ContentsquareExternalIntegration, SessionTimeoutProvider {
    /**
     * This is set only when setContentsquareMethods is called, so reading it before then throws.
     */
    lateinit var methods: ContentsquareMethods
    /**
     * CopyOnWriteArrayList lets callbacks append from another thread while the test iterates the
     * list.
     */
    val calls = CopyOnWriteArrayList<String>()
    override var currentSessionCameFromContentSquare = false

    override fun setContentsquareMethods(methods: ContentsquareMethods) { this.methods = methods }
    override fun onTrackHeapPageview(componentOrClassName: String?, timestamp: Date) {
        calls.add("pageview $componentOrClassName")
    }
    override fun onSourcesNotifiedOfSessionStart() {
        // The flag is read when the callback fires, so each entry records how the session was
        // marked at that moment.
        calls.add("session start, from Contentsquare: $currentSessionCameFromContentSquare")
    }
    override fun onSessionResumed() { calls.add("resumed") }

    /**
     * The block returns null until every expected entry is present, in any order and with extras
     * allowed.
     */
    fun awaitCalls(vararg expected: String) = await { calls.takeIf { it.containsAll(expected.toList()) } }
}

@RunWith(RobolectricTestRunner::class)
class ContentsquareTest {
    private val expiration get() = heapApi.stateManager.currentState().environment.sessionExpirationDate

    @Test
    fun theIntegrationCreatesASessionWithItsTimeoutAndHearsOfIt() {
        val integration = Integration(sessionTimeout = 60_000)
        ContentsquareBridge.registerContentsquare(integration)
        val envId = startHeap()
        val now = Date()

        val triplet = integration.methods.extendOrCreateSession(now)
        assertEquals(HeapGoldenTriplet(envId, Heap.getUserId()!!, Heap.getSessionId()!!), triplet)
        // The integration's timeout of 60_000 sets the expiration, so a session created at
        // 1_000_000 ms expires at 1_060_000.
        assertEquals(now.time + 60_000, expiration)
        integration.awaitCalls("session start, from Contentsquare: true")
    }

    @Test
    fun sessionsOfHeapItselfAreNotMarkedAndResumesAndPageviewsAreReported() {
        val integration = Integration(sessionTimeout = 0)
        ContentsquareBridge.registerContentsquare(integration)
        val envId = startHeap()
        val sessionId = Heap.fetchSessionId()!!
        val later = Date(System.currentTimeMillis() + 1_000)

        // A live session is extended, by the default timeout when the integration gives none.
        assertEquals(HeapGoldenTriplet(envId, Heap.getUserId()!!, sessionId), integration.methods.extendOrCreateSession(later))
        assertEquals(later.time + 300_000, expiration)
        HeapInternal.pause()
        HeapInternal.resume()
        Heap.trackPageview(PageviewProperties.Builder().setComponentOrClassName("Cart").build())
        // The Cart pageview has no source info and is reported, but this one comes from a source
        // named cs_integration.
        val replay = SourceInfo("cs_integration", "1", "android", emptyMap())
        Heap.trackPageview(PageviewProperties.Builder().setComponentOrClassName("Replay").build(), sourceInfo = replay)

        integration.awaitCalls("session start, from Contentsquare: false", "resumed", "pageview Cart")
        // Exactly three entries means the Replay pageview was not reported and the session start
        // came only once.
        assertEquals(3, integration.calls.size)
        Heap.stopRecording()
        // Once recording stops, there is no session to extend or create, so null comes back.
        assertNull(integration.methods.extendOrCreateSession(Date()))
    }

    /** The other way to extend a session, Heap.extendCurrentSession, needs an entitlement that core does not ship. */
    @Test
    fun extendCurrentSessionWithoutAnEntitlementLeavesTheSessionAsItIs() {
        startHeap()
        Heap.fetchSessionId()
        val before = expiration

        Heap.extendCurrentSession()
        Heap.extendCurrentSession(60 * 60 * 1000L)
        // Both the default overload and the one-hour overload of 3_600_000 ms leave the expiration
        // unchanged.
        assertEquals(before, expiration)
    }
}
