/*
 * Records against a capture server with a 0.1 s upload interval. It checks that a custom event, an
 * identify call and user properties each reach their own route, carrying the environment and user
 * ids. After stopRecording, a new track call must send no request. The test then reads the
 * uploader thread's looper to check how long it waits before its next run.
 */
package io.heap.core

import android.os.SystemClock
import io.heap.core.common.proto.IdentifyProtos
import io.heap.core.common.proto.UserPropertiesProtos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @Test
    fun eventIdentityAndUserPropertiesArriveAtTheirRoutesUntilStop() = CaptureServer().use { server ->
        val envId = startHeap(testOptions(server.baseUri, uploadInterval = 0.1))
        Heap.track("purchase", mapOf("item" to "book"))
        Heap.identify("user@example.com")
        Heap.addUserProperties(mapOf("plan" to "pro"))

        val event = await { server.trackedEvents().firstOrNull { it.event.custom.name == "purchase" } }
        assertEquals(envId, event.envId)
        assertEquals("book", event.event.custom.propertiesMap["item"]!!.string)
        val identify = await { server.bodies("identify").lastOrNull() }
        assertEquals("user@example.com", IdentifyProtos.UserIdentification.parseFrom(identify.body).identity)
        // The identify route carries the environment id as a and the user id as u in its query
        // string.
        assertTrue(identify.query.contains("a=$envId&u=${Heap.getUserId()}"))
        // Bodies without properties are skipped; the first one that has any is checked.
        val properties = await {
            server.bodies("add_user_properties").map { UserPropertiesProtos.UserProperties.parseFrom(it.body) }
                .firstOrNull { it.propertiesMap.isNotEmpty() }
        }
        assertEquals("pro", properties.propertiesMap["plan"]!!.string)

        // Waiting until the store is empty lets pending uploads finish, so a late one cannot raise
        // the count taken below.
        await { storedMessages().isEmpty().takeIf { it } }
        Heap.stopRecording()
        val sent = server.requests.size
        Heap.track("after")
        idle(1_000)
        assertEquals(sent, server.requests.size)

        // With the state empty, the uploader waits the maximum interval (4 x 100 ms) before its next run.
        val uploaderLooper = ShadowLooper.getAllLoopers().first { it.thread.name == "heap-net-handler" }
        val nextRun = shadowOf(uploaderLooper).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        // The 300..400 range allows up to 100 ms to have passed since the 400 ms wait was
        // scheduled.
        assertTrue("next run in $nextRun ms", nextRun in 300..400)
    }
}
