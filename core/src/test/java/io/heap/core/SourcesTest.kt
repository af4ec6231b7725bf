/*
 * Tests how sources and runtime bridges hear about the app. They must hear of the start, the
 * session, foreground and background changes, activity changes and removal, and a bridge its owner
 * drops must be let go. Each test class holds one test because lifecycle callbacks bind to the
 * first Application. Recorder lists calls in the order they arrive, and awaitCalls checks only
 * that the expected calls are present.
 */
package io.heap.core

import android.app.Activity
import io.heap.core.common.proto.TrackProtos.Event.AppVisibility
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

/**
 * A bare activity so Robolectric can drive a real lifecycle that Heap observes.
 */
class TestActivity : Activity()

/**
 * The call Recorder writes when this activity comes to the foreground.
 */
private const val ACTIVITY = "activity io.heap.core.TestActivity"

/** Heap registers its lifecycle callbacks on the first test's Application, so one test per class. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    @Test
    fun sourcesAndBridgesAreToldOfTheAppUntilRemoved() {
        // One Recorder is added as a source before the start and the other as a bridge after it,
        // so both ways of joining are checked.
        val source = Recorder("recorder")
        val bridge = Recorder("bridge")
        Heap.addSource(source)
        startHeap()
        Heap.addRuntimeBridge(bridge)
        // Adding the same bridge twice still gives one start, as the count check after the
        // background call shows.
        Heap.addRuntimeBridge(bridge)
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup()
        // The session id is fetched only to build the expected line; awaitCalls checks that the
        // calls are present, not their order.
        val session = "session ${Heap.fetchSessionId()} foregrounded=true"
        for (recorder in listOf(source, bridge)) recorder.awaitCalls("start", "foreground", ACTIVITY, session)
        activity.stop()
        for (recorder in listOf(source, bridge)) recorder.awaitCalls("background")
        assertEquals(1, bridge.calls.count { it == "start" })

        // Sources are removed by name and bridges by instance; each hears a stop on removal.
        Heap.removeSource("recorder")
        Heap.removeRuntimeBridge(bridge)
        for (recorder in listOf(source, bridge)) recorder.awaitCalls("stop")
        // The lists are cleared so the check below sees only calls made after removal.
        source.calls.clear()
        bridge.calls.clear()
        Robolectric.buildActivity(TestActivity::class.java).setup()
        Heap.track("after")
        // The stored sentinel shows Heap has handled the new activity, so an empty list means
        // neither recorder was told of it.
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
        // This source is added while the activity is shown, yet it still hears the current
        // session, the foreground and the activity.
        val source = Recorder("late")
        Heap.addSource(source)
        source.awaitCalls("start", "session ${Heap.getSessionId()} foregrounded=true", "foreground", ACTIVITY)
        activity.stop()
        Heap.track("hidden")

        val shown = await { storedCustomEvents("shown").firstOrNull() }
        // Each event records whether the app was foregrounded when it was tracked; this changes
        // once the only activity stops.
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
        // The session starts before any activity is shown, so its line reports foregrounded=false.
        val session = "session ${Heap.fetchSessionId()} foregrounded=false"
        val source = Recorder("recorder")
        Heap.addSource(source)
        val first = Robolectric.buildActivity(TestActivity::class.java).setup()
        source.awaitCalls("foreground", ACTIVITY)
        val second = Robolectric.buildActivity(TestActivity::class.java).setup()
        // Stopping the first activity while the second is started, and then recreating the second,
        // sends no background call.
        first.stop()
        second.recreate()
        Heap.track("still shown")

        val event = await { storedCustomEvents("still shown").firstOrNull() }
        assertEquals(AppVisibility.APP_VISIBILITY_FOREGROUNDED, event.event.appVisibilityState)
        // Compared in order: one app foreground, one activity call for each of the two activities,
        // nothing for the recreate, and no background.
        assertEquals(listOf("start", session, "foreground", ACTIVITY, ACTIVITY), source.calls)
    }
}

@RunWith(RobolectricTestRunner::class)
class ForgottenBridgeTest {
    /**
     * Kept in its own function so no local of the test method holds the bridge once this returns.
     */
    private fun addAndForgetBridge(): WeakReference<Recorder> {
        val bridge = Recorder("forgotten")
        Heap.addRuntimeBridge(bridge)
        bridge.awaitCalls("start")
        return WeakReference(bridge)
    }

    @Test
    fun aBridgeItsOwnerDropsIsLetGo() {
        startHeap()
        val bridge = addAndForgetBridge()
        // Asks for collection until the weak reference clears; the await fails if Heap still holds
        // the bridge strongly after five seconds.
        await { System.gc(); true.takeIf { bridge.get() == null } }
    }
}
