package io.heap.core

import android.app.Activity
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.common.proto.TrackProtos.Event.AppVisibility
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

class TestActivity : Activity()

/** A source and bridge that records what it is told; Heap notifies from its own threads. */
private class Recorder(override val name: String) : Source, RuntimeBridge {
    override val version = "1"
    val calls = CopyOnWriteArrayList<String>()

    fun awaitCalls(vararg expected: String) = await { calls.takeIf { it.containsAll(expected.toList()) } }

    override suspend fun onStartRecording(options: Options) { calls.add("start") }
    override suspend fun onStopRecording() { calls.add("stop") }
    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {
        calls.add("session $sessionId foregrounded=$foregrounded")
    }
    override suspend fun onApplicationForegrounded(timestamp: Date) { calls.add("foreground") }
    override suspend fun onApplicationBackgrounded(timestamp: Date) { calls.add("background") }
    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {
        calls.add("activity ${activity.activityClassName}")
    }
    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? = null
    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? = null
}

private const val ACTIVITY = "activity io.heap.core.TestActivity"

/** Heap registers its lifecycle callbacks on the first test's Application, so one test per class. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    @Test
    fun sourcesAndBridgesAreToldOfTheAppUntilRemoved() {
        val source = Recorder("recorder")
        val bridge = Recorder("bridge")
        Heap.addSource(source)
        startHeap()
        Heap.addRuntimeBridge(bridge)
        Heap.addRuntimeBridge(bridge)
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup()
        val session = "session ${Heap.fetchSessionId()} foregrounded=true"
        for (recorder in listOf(source, bridge)) recorder.awaitCalls("start", "foreground", ACTIVITY, session)
        activity.stop()
        for (recorder in listOf(source, bridge)) recorder.awaitCalls("background")
        assertEquals(1, bridge.calls.count { it == "start" })

        Heap.removeSource("recorder")
        Heap.removeRuntimeBridge(bridge)
        for (recorder in listOf(source, bridge)) recorder.awaitCalls("stop")
        source.calls.clear()
        bridge.calls.clear()
        Robolectric.buildActivity(TestActivity::class.java).setup()
        Heap.track("after")
        await { storedCustomEvents("after").firstOrNull() }
        assertEquals(emptyList<String>(), source.calls + bridge.calls)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppVisibilityTest {
    @Test
    fun eventsAndSourcesSeeTheVisibleActivity() {
        startHeap()
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup()
        Heap.track("shown")
        val source = Recorder("late")
        Heap.addSource(source)
        source.awaitCalls("start", "session ${Heap.getSessionId()} foregrounded=true", "foreground", ACTIVITY)
        activity.stop()
        Heap.track("hidden")

        val shown = await { storedCustomEvents("shown").firstOrNull() }
        assertEquals(AppVisibility.APP_VISIBILITY_FOREGROUNDED, shown.event.appVisibilityState)
        val hidden = await { storedCustomEvents("hidden").firstOrNull() }
        assertEquals(AppVisibility.APP_VISIBILITY_BACKGROUNDED, hidden.event.appVisibilityState)
    }
}

@RunWith(RobolectricTestRunner::class)
class ActivityTransitionTest {
    @Test
    fun movingBetweenActivitiesOrRecreatingOneKeepsTheAppForegrounded() {
        startHeap()
        val session = "session ${Heap.fetchSessionId()} foregrounded=false"
        val source = Recorder("recorder")
        Heap.addSource(source)
        val first = Robolectric.buildActivity(TestActivity::class.java).setup()
        source.awaitCalls("foreground", ACTIVITY)
        val second = Robolectric.buildActivity(TestActivity::class.java).setup()
        first.stop()
        second.recreate()
        Heap.track("still shown")

        val event = await { storedCustomEvents("still shown").firstOrNull() }
        assertEquals(AppVisibility.APP_VISIBILITY_FOREGROUNDED, event.event.appVisibilityState)
        assertEquals(listOf("start", session, "foreground", ACTIVITY, ACTIVITY), source.calls)
    }
}
