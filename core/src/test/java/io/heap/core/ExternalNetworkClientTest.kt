/*
 * Checks that uploads go through an ExternalNetworkClient set with
 * HeapInternal.setExternalNetworkClient, using the expected URL, method, headers and body. It also
 * checks that setting the client back to null sends uploads straight to the capture server.
 */
package io.heap.core

import io.heap.core.api.HeapInternal
import io.heap.core.common.proto.TrackProtos
import io.heap.core.upload.contract.ExternalNetworkClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

/** An app's own network client: records what Heap hands it and answers 200. */
private class RecordingClient : ExternalNetworkClient {
    class Request(val url: String, val headers: Map<String, String>, val method: ExternalNetworkClient.RequestMethod, val body: ByteArray)

    val requests = CopyOnWriteArrayList<Request>()

    override fun uploadMessage(
        url: String,
        data: ByteArray,
        headers: Map<String, String>,
        method: ExternalNetworkClient.RequestMethod
    ): Int {
        /**
         * The data arrives gzip compressed, matching the Content-Encoding header, so it is
         * unpacked before being stored; answering 200 reports success.
         */
        requests.add(Request(url, headers, method, GZIPInputStream(data.inputStream()).readBytes()))
        return 200
    }
}

@RunWith(RobolectricTestRunner::class)
class ExternalNetworkClientTest {
    @Test
    fun uploadsGoThroughTheGivenClientUntilItIsCleared() = CaptureServer().use { server ->
        val client = RecordingClient()
        HeapInternal.setExternalNetworkClient(client)
        val envId = startHeap(testOptions(server.baseUri, uploadInterval = 0.1))
        Heap.track("via client")

        val request = await {
            // Other uploads can pass through the client, so the request is matched by the track
            // path and by the event name in its decoded batch.
            client.requests.firstOrNull { request ->
                request.url.contains("/track?") &&
                    TrackProtos.MessageBatch.parseFrom(request.body).eventsList.any { it.event.custom.name == "via client" }
            }
        }
        // The URL is the base plus api/capture/v2/track, with b=android_core, a set to the
        // environment id and u set to the user id.
        assertEquals("${server.baseUri}api/capture/v2/track?b=android_core&a=$envId&u=${Heap.getUserId()}", request.url)
        assertEquals(ExternalNetworkClient.RequestMethod.POST, request.method)
        assertEquals(
            mapOf("Content-Type" to "application/octet-stream", "Content-Encoding" to "gzip", "X-Heap-Env-Id" to envId),
            request.headers
        )
        // After the 200 answer the event leaves local storage, and the server has seen no request,
        // so nothing went around the client.
        await { storedCustomEvents("via client").isEmpty().takeIf { it } }
        assertTrue(server.requests.isEmpty())

        // Clearing the client sends uploads through Heap's own connection again.
        HeapInternal.setExternalNetworkClient(null)
        Heap.track("direct")
        assertEquals(envId, await { server.trackedEvents().firstOrNull { it.event.custom.name == "direct" } }.envId)
    }
}
