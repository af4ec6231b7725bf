/*
 * Tracks one custom event with mixed property values after a fresh start and checks what reaches
 * the local store.
 */
package io.heap.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeapTrackTest {
    @Test
    fun trackStoresEventAsPendingMessage() {
        startHeap()
        Heap.track("purchase", mapOf("item" to "book", "count" to 2))

        val event = await { storedCustomEvents("purchase").firstOrNull() }.event.custom
        // The integer 2 comes back as the string "2", since every stored value is read through its
        // string field.
        assertEquals(mapOf("item" to "book", "count" to "2"), event.propertiesMap.mapValues { it.value.string })
    }
}
