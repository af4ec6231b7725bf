package io.heap.core

import io.heap.core.api.HeapInternal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Options given before Heap is first set up wait for the start, so this needs a class of its own. */
@RunWith(RobolectricTestRunner::class)
class HeapInternalTest {
    @Test
    fun optionsGivenBeforeStartRecordUntilPausedOrOptedOut() {
        val envId = (100_000_000..999_999_999).random().toString()
        HeapInternal.applyOptions("111111111", testOptions())
        HeapInternal.applyOptions(envId, testOptions())
        HeapInternal.start(RuntimeEnvironment.getApplication(), optedIn = true)
        assertEquals(envId, Heap.getEnvironmentId())
        val userId = Heap.getUserId()
        val sessionId = Heap.fetchSessionId()

        HeapInternal.pause()
        assertNull(Heap.getUserId())
        Heap.track("while paused")
        HeapInternal.resume()
        assertEquals(userId, Heap.getUserId())
        assertEquals(sessionId, Heap.getSessionId())
        Heap.track("resumed")
        await { storedCustomEvents("resumed").firstOrNull() }
        assertEquals(emptyList<Any>(), storedCustomEvents("while paused"))

        HeapInternal.optOut()
        assertNull(Heap.getEnvironmentId())
        // The state file is deleted on the store's own thread; an opt-in that reads it first gets the old user back.
        await { RuntimeEnvironment.getApplication().fileList().none { it == "heap-state-$envId" }.takeIf { it } }
        HeapInternal.optIn()
        assertEquals(envId, Heap.getEnvironmentId())
        assertNotEquals(userId, Heap.getUserId())
    }
}

@RunWith(RobolectricTestRunner::class)
class HeapInternalRulesTest {
    /** Stops any recording of an earlier test and registers a new recorder, which hears nothing until a start. */
    private fun stoppedWithRecorder() = Recorder("options").also { Heap.stopRecording(); Heap.addSource(it) }

    /** Waits until Heap has handled every call made so far, then gives the recorder's starts. */
    private fun startsSoFar(source: Recorder): List<Options> {
        val name = "sentinel ${(0..999_999).random()}"
        Heap.track(name)
        await { storedCustomEvents(name).firstOrNull() }
        return source.startOptions
    }

    @Test
    fun aStartNotOptedInWaitsForOptInAndRepeatedStartsChangeNothing() {
        val source = stoppedWithRecorder()
        val envId = (100_000_000..999_999_999).random().toString()
        HeapInternal.applyOptions(envId, testOptions())
        HeapInternal.start(RuntimeEnvironment.getApplication(), optedIn = false)
        assertNull(Heap.getEnvironmentId())
        HeapInternal.optIn()
        assertEquals(envId, Heap.getEnvironmentId())

        HeapInternal.start(RuntimeEnvironment.getApplication(), optedIn = true)
        HeapInternal.applyOptions(envId, testOptions())
        assertEquals(1, startsSoFar(source).size)
    }

    @Test
    fun aStartWithAnotherEnvironmentStopsTheRunningRecordingFirst() {
        val source = stoppedWithRecorder()
        startHeap()
        startHeap()
        startsSoFar(source)
        assertEquals(listOf("start", "stop", "start"), source.calls.filter { it == "start" || it == "stop" })
    }

    @Test
    fun maskTextsReachesSourcesAtOnceAndAtLaterStarts() {
        val source = stoppedWithRecorder()
        HeapInternal.maskTexts(true)
        startHeap()
        HeapInternal.maskTexts(false)

        assertEquals(listOf(true to true, false to false), startsSoFar(source).map {
            it.disableInteractionTextCapture to it.disableInteractionAccessibilityLabelCapture
        })
    }
}
