package io.heap.core

import io.heap.core.api.HeapApiImpl
import io.heap.core.common.contract.DataStoreUploaderOperations
import io.heap.core.common.proto.TrackProtos
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class HeapTrackTest {
    @Test
    fun trackStoresEventAsPendingMessage() {
        val context = RuntimeEnvironment.getApplication()
        Heap.startRecording(context, "11", Options(baseUri = URI("http://localhost:1/"), uploadInterval = 600.0))
        Heap.track("purchase", mapOf("item" to "book", "count" to 2))

        val store = (Heap.getHeapApi(context) as HeapApiImpl).dataStoreSdkOperations as DataStoreUploaderOperations
        var custom: TrackProtos.Event.Custom? = null
        for (attempt in 1..50) {
            custom = store.getPendingMessages("11", Heap.getUserId()!!, Heap.getSessionId()!!, 100)
                .map { it.second.event.custom }.firstOrNull { it.name == "purchase" }
            if (custom != null) break
            Thread.sleep(100)
        }
        assertEquals(mapOf("item" to "book", "count" to "2"), custom!!.propertiesMap.mapValues { it.value.string })
    }
}
