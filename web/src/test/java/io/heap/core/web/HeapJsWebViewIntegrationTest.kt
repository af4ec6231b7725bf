/*
 * Tests under Robolectric that attaching a WebView makes Heap write environment 1234's HeapJs
 * cookie, which holds the current session and user ids. They also check that the cookie is
 * rewritten once the identity is reset, and that removing it writes an emptied, expired cookie.
 * RecordingCookieManager makes CookieManager.getInstance return a Robolectric store that also logs
 * every cookie string it is given, so the removal is checked from that log. Cookie writes run on
 * the main looper and Heap's work runs in the background, so reads idle the looper and the checks
 * poll.
 */
package io.heap.core.web

import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import io.heap.core.Heap
import io.heap.core.HeapJsSettings
import io.heap.core.Options
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import java.net.URI
import java.util.Date

/**
 * Robolectric's cookie store ignores a cookie that has already expired, where WebView's deletes the stored one, so the
 * test reads a deletion from the cookies written.
 */
@Implements(CookieManager::class)
class RecordingCookieManager {
    companion object {
        /**
         * Shared by every test in the process and never cleared, so the test checks only its last
         * entry.
         */
        val written = mutableListOf<String>()
        /**
         * One instance, so every getInstance call returns the same store and the same log.
         */
        private val instance = object : RoboCookieManager() {
            override fun setCookie(url: String, value: String) {
                written.add(value)
                super.setCookie(url, value)
            }
        }

        /**
         * JvmStatic gives Robolectric a static method that matches CookieManager.getInstance.
         */
        @JvmStatic
        @Implementation
        fun getInstance(): CookieManager = instance
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCookieManager::class])
class HeapJsWebViewIntegrationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = HeapJsSettings(domain = "example.com")

    /** The HeapJs cookie of environment 1234 that pages of example.com get, once the main looper has run the writes. */
    private fun heapJsCookie(): String? {
        // Idling runs the pending cookie writes before the store is read.
        ShadowLooper.idleMainLooper()
        // getCookie joins all cookies for the URL with "; ". A null result or a missing entry
        // yields null.
        return CookieManager.getInstance().getCookie("https://example.com/")
            ?.split("; ")?.firstOrNull { it.startsWith("_hp2_wv_id.1234=") }
    }

    /** Waits until Heap's background work has written [expected] as the HeapJs cookie. */
    private fun assertHeapJsCookie(expected: String) {
        // Five-second deadline. When it passes, the final assert reports the mismatch.
        val end = System.currentTimeMillis() + 5_000
        while (heapJsCookie() != expected && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(expected, heapJsCookie())
    }

    /**
     * Built from Heap's ids at call time, so it must be called after the state it should match.
     */
    private fun currentUserCookie() = "_hp2_wv_id.1234={%22sessionId%22:%22${Heap.getSessionId()}" +
        "%22%2C%22userId%22:%22${Heap.getUserId()}%22%2C%22identity%22:null}"

    @Test
    fun attachWebViewWritesCookieThatFollowsNewUserAndIsRemoved() {
        Heap.startRecording(context, "1234", Options(baseUri = URI("http://localhost:1/")))
        Heap.attachWebView(WebView(context), setOf("https://example.com"), settings)
        val firstCookie = currentUserCookie()
        assertHeapJsCookie(firstCookie)

        Heap.identify("alice")
        Heap.resetIdentity()
        // The test expects resetting the identity to change the session or user id in the cookie.
        assertNotEquals(firstCookie, currentUserCookie())
        assertHeapJsCookie(currentUserCookie())

        Heap.removeHeapJsCookie("1234", settings)
        ShadowLooper.idleMainLooper()
        // The Robolectric store would drop this expired write, so the logged string stands for the
        // deletion: an empty value with a past Expires.
        assertEquals("_hp2_wv_id.1234=; Domain=example.com; Path=/; SameSite=None; Secure; " +
            "Expires=Thu, 01 Jan 1970 00:00:00 GMT", RecordingCookieManager.written.last())
    }

    @Test
    fun updatingWithNoSettingsReportsAtOnce() {
        var result: Boolean? = null
        // Default environment state has no HeapJs settings. The callback is expected to run before
        // updateAllWebViews returns, since the result is read without waiting.
        HeapJsCookieManager().updateAllWebViews(EnvironmentState.getDefaultInstance(), Date()) { result = it }
        assertEquals(true, result)
    }
}
