/*
 * Checks which pageview each stored event carries. An event carries the pageview passed in, or
 * else the latest one tracked. It carries the environment's unattributed pageview after a session
 * change, or when Pageview.NONE is passed. A stopped Heap returns null from trackPageview.
 */
package io.heap.core

import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageviewTest {
    private fun properties(title: String) =
        PageviewProperties.Builder().setComponentOrClassName("CheckoutActivity").setTitle(title).build()

    @Test
    fun laterEventsCarryTheTrackedPageview() {
        startHeap()
        val checkout = Heap.trackPageview(properties("Checkout"))!!
        val receipt = Heap.trackPageview(properties("Receipt"))!!
        Heap.track("pay", pageview = checkout)
        // Given no pageview, this event takes the latest one tracked, Receipt, not Checkout.
        Heap.track("later")

        // The stored pageview message carries the same info as the Pageview object trackPageview
        // returned.
        val stored = await { storedMessages().firstOrNull { it.hasPageview() && it.pageviewInfo.title == "Checkout" } }
        assertEquals(checkout.pageviewInfo, stored.pageviewInfo)
        assertEquals(checkout.pageviewInfo, await { storedCustomEvents("pay").firstOrNull() }.pageviewInfo)
        assertEquals(receipt.pageviewInfo, await { storedCustomEvents("later").firstOrNull() }.pageviewInfo)
    }

    @Test
    fun aNewSessionDropsTheLastPageviewOfTheOldOne() {
        startHeap()
        Heap.trackPageview(properties("Basket"))!!
        expireSession()
        // This track runs in the new session, so the Basket pageview of the expired session is not
        // carried over.
        Heap.track("next session")

        // Read after the track, once the new session has replaced the old one in state.
        val unattributed = heapApi.stateManager.currentState().environment.activeUnattributedPageview
        assertEquals(unattributed, await { storedCustomEvents("next session").firstOrNull() }.pageviewInfo)
    }

    @Test
    fun pageviewNoneGivesTheUnattributedPageviewAndStoppedHeapTracksNone() {
        startHeap()
        Heap.trackPageview(properties("Cart"))!!
        // NONE overrides Cart even though Cart is the latest pageview tracked.
        Heap.track("unattributed", pageview = Pageview.NONE)

        val unattributed = heapApi.stateManager.currentState().environment.activeUnattributedPageview
        assertEquals(unattributed, await { storedCustomEvents("unattributed").firstOrNull() }.pageviewInfo)
        Heap.stopRecording()
        assertNull(Heap.trackPageview(properties("After stop")))
    }
}
