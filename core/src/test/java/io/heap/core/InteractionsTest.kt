/*
 * Drives every interaction path end to end against a local capture server. The paths are a
 * committed custom interaction, built-in and custom trackInteraction calls, a component transition
 * and a notification. The upload interval is a tenth of a second, so batches reach the server
 * while the test polls the parsed track bodies. The assertions then match each sent event by its
 * node name or event kind.
 */
package io.heap.core

import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.model.NotificationInteractionSource
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.common.proto.TrackProtos
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InteractionsTest {
    private fun node(name: String) = NodeInfo.Builder().setNodeName(name).build()

    /**
     * Closing the server through use stops it even when an assertion fails.
     */
    @Test
    fun interactionsTransitionsAndNotificationsAreStoredAndUploaded() = CaptureServer().use { server ->
        startHeap(testOptions(server.baseUri, uploadInterval = 0.1))
        // Cart is the only pageview tracked, so events given no pageview or a null one carry it
        // too, as the title check below expects.
        val pageview = Heap.trackPageview(PageviewProperties.Builder().setTitle("Cart").build())
        // The custom type, nodes, callback name and source properties set on the uncommitted event
        // reach the store only on commit.
        Heap.uncommittedInteractionEvent()!!.apply {
            interactionCustomType = "swipe"
            nodes = listOf(node("list"))
            callbackName = "onSwipe"
            sourceProperties = mapOf("speed" to 3)
            commit()
        }
        Heap.trackInteraction(InteractionType.CLICK, node("button"))
        Heap.trackInteraction(InteractionType.SUBMIT, listOf(node("form")), sourceInfo = null, pageview = pageview)
        Heap.trackInteraction("pinch", listOf(node("map")), sourceInfo = null, pageview = null)
        Heap.trackComponentTransition(listOf(node("banner")), emptyList(), sourceInfo = null, pageview = pageview)
        Heap.trackNotificationInteraction(
            NotificationInteractionProperties(NotificationInteractionSource.PUSH_SERVICE, titleText = "Sale"),
            sourceInfo = null
        )

        // Waits for all six events: four interactions, one transition and one notification. They
        // may arrive over more than one upload, so all track bodies are combined.
        val messages = await {
            server.trackedEvents().takeIf { sent ->
                sent.count { it.event.hasInteraction() } == 4 && sent.any { it.event.hasComponentTransition() } &&
                    sent.any { it.event.hasNotificationInteraction() }
            }
        }
        val events = messages.map { it.event }
        // Passing the pageview, passing null or leaving it out all give the Cart title, since Cart
        // is the latest pageview tracked.
        assertEquals(List(5) { "Cart" }, messages.filter { it.event.hasInteraction() || it.event.hasComponentTransition() }
            .map { it.pageviewInfo.title })
        val interactions = events.filter { it.hasInteraction() }.map { it.interaction }
        val swipe = interactions.single { it.custom == "swipe" }
        assertEquals("onSwipe", swipe.callbackName)
        // The integer source property 3 arrives as the string "3".
        assertEquals("3", swipe.sourcePropertiesMap["speed"]!!.string)
        assertEquals(listOf("list"), swipe.nodesList.map { it.nodeName })
        // Each built-in InteractionType is sent as the matching BuiltinKind of the track proto;
        // each event is found by its single node's name.
        assertEquals(TrackProtos.Interaction.BuiltinKind.BUILTIN_KIND_CLICK,
            interactions.single { it.nodesList.single().nodeName == "button" }.builtin)
        assertEquals(TrackProtos.Interaction.BuiltinKind.BUILTIN_KIND_SUBMIT,
            interactions.single { it.nodesList.single().nodeName == "form" }.builtin)
        // A custom type given as a string is sent in the custom field.
        assertEquals("pinch", interactions.single { it.nodesList.single().nodeName == "map" }.custom)
        assertEquals("banner", events.single { it.hasComponentTransition() }
            .componentTransition.invisibleToVisibleList.single().nodeName)
        // The notification's source enum and title text are carried in the proto's own
        // notification fields.
        val notification = events.single { it.hasNotificationInteraction() }.notificationInteraction
        assertEquals("Sale", notification.titleText)
        assertEquals(TrackProtos.NotificationInteraction.NotificationSource.SOURCE_PUSH_SERVICE, notification.source)
    }
}
