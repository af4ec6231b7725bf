/*
 * Uploads to a capture server whose reply status can be changed. A 400 reply still removes the
 * messages from the store. A 500 reply keeps them, and they are sent again once the server answers
 * 200.
 */
package io.heap.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadRetryTest {
    @Test
    fun badRequestMarksMessagesSentAndServerErrorKeepsThem() = CaptureServer(status = 400).use { server ->
        startHeap(testOptions(server.baseUri, uploadInterval = 0.1))
        fun received(name: String) = server.trackedEvents().filter { it.event.custom.name == name }

        Heap.track("rejected")
        await { received("rejected").firstOrNull() }
        // takeIf turns false into null, so await keeps polling until no "rejected" event remains
        // stored.
        await { storedCustomEvents("rejected").isEmpty().takeIf { it } }

        server.status = 500
        Heap.track("retried")
        await { received("retried").firstOrNull() }
        assertEquals(1, storedCustomEvents("retried").size)

        server.status = 200
        await { storedCustomEvents("retried").isEmpty().takeIf { it } }
        // At least two copies arrived: the one refused with 500 and the retry.
        assertTrue(received("retried").size >= 2)
    }
}
