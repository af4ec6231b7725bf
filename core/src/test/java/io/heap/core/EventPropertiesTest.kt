/*
 * Checks that event properties apply to each custom event tracked after they are set, until
 * removed or cleared, and that a reset identity can start without them.
 */
package io.heap.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventPropertiesTest {
    /**
     * Each property is compared by its string value, so the number 3 appears as "3".
     */
    private fun properties(event: String) =
        await { storedCustomEvents(event).firstOrNull() }.propertiesMap.mapValues { it.value.string }

    @Test
    fun laterEventsCarryTheEventPropertiesThenInForce() {
        startHeap()
        Heap.addEventProperties(mapOf("plan" to "pro", "seats" to 3))
        Heap.track("first")
        Heap.removeEventProperty("plan")
        Heap.track("second")
        Heap.clearEventProperties()
        Heap.track("third")

        assertEquals(mapOf("plan" to "pro", "seats" to "3"), properties("first"))
        assertEquals(mapOf("seats" to "3"), properties("second"))
        assertEquals(emptyMap<String, String>(), properties("third"))
    }

    @Test
    fun unusableValuesAreDroppedAndANewUserStartsWithoutPropertiesWhenAsked() {
        startHeap(testOptions().copy(clearEventPropertiesOnNewUser = true))
        Heap.addEventProperties(mapOf("plan" to "pro", "blank" to " ", "missing" to null))
        // The second call replaces plan, the blank and null values are dropped, and removing an
        // unknown name changes nothing.
        Heap.addEventProperties(mapOf("plan" to "team"))
        Heap.removeEventProperty("unknown")
        Heap.identify("ada@example.com")
        Heap.track("identified")
        Heap.resetIdentity()
        Heap.track("reset")

        // With clearEventPropertiesOnNewUser set, identify left the properties in place, while
        // resetIdentity empties them.
        assertEquals(mapOf("plan" to "team"), properties("identified"))
        assertEquals(emptyMap<String, String>(), properties("reset"))
    }
}
