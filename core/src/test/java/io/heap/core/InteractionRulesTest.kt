/*
 * Tests the rules the interaction calls keep, reading results from the local store rather than
 * from an upload. A commit stores an event at most once, and only when type and nodes are set.
 * Long custom types are cut. Empty transitions, and calls made after a stop, store nothing.
 */
package io.heap.core

import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.model.NotificationInteractionSource
import io.heap.core.common.proto.TrackProtos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the interaction calls; InteractionsTest holds the upload, which needs a class of its own. */
@RunWith(RobolectricTestRunner::class)
class InteractionRulesTest {
    private fun node(name: String) = NodeInfo.Builder().setNodeName(name).build()

    @Test
    fun commitStoresOnceOnlyWhenTypeAndNodesAreSet() {
        val envId = startHeap()
        fun stored() = storedMessages().filter { it.envId == envId && it.event.hasInteraction() }
        val event = Heap.uncommittedInteractionEvent()!!
        // This first commit has no type or nodes and stores nothing; the same event can still be
        // committed once they are set.
        event.commit()
        event.interactionType = InteractionType.TOUCH
        // Set after a built-in type, this custom type is not stored; if it were, the await below
        // could pick this event as the long one.
        event.interactionCustomType = "ignored"
        event.nodes = listOf(node("tile"))
        event.commit()
        // A repeated commit of the same event adds nothing; the single() lookup below fails if two
        // tile events are stored.
        event.commit()
        Heap.trackInteraction("x".repeat(1100), listOf(node("long")), sourceInfo = null, pageview = null)

        val long = await { stored().firstOrNull { it.event.interaction.custom.isNotEmpty() } }
        // The 1,100-character custom type is stored cut to 1,024 characters.
        assertEquals(1024, long.event.interaction.custom.length)
        val touch = stored().single { it.event.interaction.nodesList.single().nodeName == "tile" }
        assertEquals(TrackProtos.Interaction.BuiltinKind.BUILTIN_KIND_TOUCH, touch.event.interaction.builtin)
        assertEquals(Heap.getSessionId(), touch.sessionInfo.id)
    }

    @Test
    fun emptyTransitionsAndCallsAfterStopAreIgnored() {
        val envId = startHeap()
        fun stored() = storedMessages().filter {
            it.envId == envId && (it.event.hasInteraction() || it.event.hasComponentTransition() ||
                it.event.hasNotificationInteraction())
        }
        Heap.trackComponentTransition(emptyList(), emptyList(), sourceInfo = null, pageview = null)
        Heap.track("sentinel")
        // The stored sentinel shows the empty transition has been handled, so an empty list here
        // means it was dropped, not still pending.
        await { storedCustomEvents("sentinel").firstOrNull { it.envId == envId } }
        assertTrue(stored().isEmpty())

        Heap.stopRecording()
        // After a stop no uncommitted event is handed out, and the three track calls below are
        // ignored.
        assertNull(Heap.uncommittedInteractionEvent())
        Heap.trackInteraction(InteractionType.CLICK, node("button"))
        Heap.trackComponentTransition(listOf(node("banner")), emptyList(), sourceInfo = null, pageview = null)
        Heap.trackNotificationInteraction(
            NotificationInteractionProperties(NotificationInteractionSource.GEOFENCE), sourceInfo = null
        )
        // There is no event to wait for, so the test idles half a second of real time before
        // checking that nothing arrived.
        idle(500)
        assertTrue(stored().isEmpty())
    }
}
