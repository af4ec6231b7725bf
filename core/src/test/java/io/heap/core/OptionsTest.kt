/*
 * Tests Options in four ways. The builder must yield the same value as the constructor.
 * Out-of-range values must throw. A bad base URI must fall back to the default.
 * restorePreviousSession decides whether a restart keeps the session. Restarts go through restart,
 * which drops the environment from memory and waits for its state file, so the next start has to
 * load it from disk.
 */
package io.heap.core

import io.heap.core.state.store.FileStateStoreService
import io.heap.core.telemetry.TelemetrySource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    /**
     * Stops recording and starts [envId] again as a new process would: the environment is dropped
     * from memory, so the start reads it back from its state file.
     */
    private fun restart(envId: String, options: Options) {
        // Captured before the stop so it can be removed from memory and compared with what the
        // state file holds.
        val state = heapApi.stateManager.currentState()
        Heap.stopRecording()
        heapApi.stateManager.removeStateEnvironmentFromMemory(state)
        // Heap keeps the Application of its first start; the telemetry source holds the same one.
        val context = (heapApi.sourceManager.currentSources.getValue("telemetry") as TelemetrySource).application
        // Waits until the file holds the same environment that memory did, so the start reads the
        // latest write rather than an earlier one.
        await { FileStateStoreService(context).loadEnvironmentState(envId)?.takeIf { it == state.environment } }
        Heap.startRecording(context, envId, options)
    }

    @Test
    fun builderBuildsTheOptionsHeapStartsWith() {
        // Every setter is called, including deprecated ones, so the built options can be compared
        // field by field with a constructor call.
        @Suppress("DEPRECATION")
        val options = Options.Builder().setBaseUri("http://localhost:1/").setUploadInterval(600.0)
            .setShouldCaptureAdvertiserId(true).setShouldDisableInteractionTextCapture(true)
            .setShouldStartSessionImmediately(true).setShouldDisableInteractionAccessibilityLabelCapture(true)
            .setShouldCaptureVendorId(true).setMessageBatchMessageLimit(7).setShouldClearEventPropertiesOnNewUser(true)
            .setShouldDisablePageviewAutocapture(true).setShouldRestorePreviousSession(true).setPruningLookBackWindow(3)
            .setMaximumDatabaseSize(10_000_000).setMaximumBatchCountPerUpload(2).build()
        // The arguments are positional in constructor order, not setter order; the null is the one
        // constructor parameter this builder chain leaves unset.
        assertEquals(Options(URI("http://localhost:1/"), 600.0, true, true, true, true, true, 7, true, true, true, 3,
            10_000_000, null, 2), options)

        startHeap(options)
        assertNotNull(Heap.getSessionId())
    }

    @Test
    fun outOfRangeValuesAreRejectedAndABadBaseUriFallsBackToTheDefault() {
        // Each lambda uses a single value just outside its allowed range; the last one shows the
        // builder applies the same bounds as the constructor.
        listOf<() -> Options>(
            { Options(uploadInterval = 0.0) },
            { Options(messageBatchMessageLimit = 0) },
            { Options(pruningLookBackWindow = 0) },
            { Options(pruningLookBackWindow = 31) },
            { Options(maximumDatabaseSize = 204_799) },
            { Options(maximumBatchCountPerUpload = 0) },
            { Options.Builder().setUploadInterval(-1.0).build() }
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // The limits themselves are accepted: a 30-day window and a 204,800-byte maximum build
        // without throwing.
        Options(pruningLookBackWindow = 30, maximumDatabaseSize = 204_800)
        // A URI containing a space cannot be parsed, so the builder keeps the default instead of
        // throwing.
        assertEquals(Options.DEFAULT_URI, Options.Builder().setBaseUri("http://bad uri").build().baseUri)
    }

    @Test
    fun restorePreviousSessionResumesTheSessionAfterARestart() {
        val options = testOptions().copy(restorePreviousSession = true)
        val envId = startHeap(options)
        val sessionId = Heap.fetchSessionId()
        val userId = Heap.getUserId()

        // With restore on, the same user and the same session id come back after the restart.
        restart(envId, options)
        assertEquals(userId, Heap.getUserId())
        assertEquals(sessionId, Heap.getSessionId())
    }

    @Test
    fun withoutRestoreOrAfterExpiryTheUserStaysInANewSession() {
        val envId = startHeap()
        val sessionId = Heap.fetchSessionId()
        val userId = Heap.getUserId()

        // Without restore, the user survives the restart but no session is active until one is
        // fetched.
        restart(envId, testOptions())
        assertEquals(userId, Heap.getUserId())
        assertNull(Heap.getSessionId())

        // A session that has already expired is not restored, even when asked to.
        Heap.track("late", timestamp = Date(System.currentTimeMillis() - 600_000))
        // The late event's session differs from the one fetched before the restart; its id is read
        // from state because the getter reports only a live session.
        val expiredSessionId = heapApi.stateManager.currentState().environment.activeSession.id
        assertNotEquals(sessionId, expiredSessionId)
        restart(envId, testOptions().copy(restorePreviousSession = true))
        assertEquals(userId, Heap.getUserId())
        // The expired session is not restored even with restore on, and fetching gives a new id.
        assertNull(Heap.getSessionId())
        assertNotEquals(expiredSessionId, Heap.fetchSessionId())
    }
}
