/*
 * Checks that a page message of type heapjs-extend-session keeps the native Heap session alive
 * past its timeout. A Contentsquare integration is registered before recording starts and supplies
 * a one-second session timeout. The current session id is then sent back in a message with an
 * expiration a minute ahead, passed directly to WebViewMessageListener. After sleeping longer than
 * the timeout, the session id must be unchanged.
 */
package io.heap.core.web

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.contentsquare.ContentsquareBridge
import io.heap.core.contentsquare.contract.ContentsquareExternalIntegration
import io.heap.core.contentsquare.contract.ContentsquareMethods
import io.heap.core.contentsquare.contract.SessionTimeoutProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URI
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WebViewSessionExtendTest {
    @Test
    fun pageMessageExtendsSession() {
        // Sessions time out after one second, a timeout handed in the way Contentsquare hands it.
        ContentsquareBridge.registerContentsquare(object : ContentsquareExternalIntegration, SessionTimeoutProvider {
            override val sessionTimeout = 1_000
            override var currentSessionCameFromContentSquare = false
            // These members do nothing; the test needs only the timeout.
            override fun setContentsquareMethods(methods: ContentsquareMethods) {}
            override fun onTrackHeapPageview(componentOrClassName: String?, timestamp: Date) {}
            override fun onSourcesNotifiedOfSessionStart() {}
            override fun onSessionResumed() {}
        })
        val context = RuntimeEnvironment.getApplication()
        Heap.startRecording(context, "1234", Options(baseUri = URI("http://localhost:1/")))
        val sessionId = Heap.fetchSessionId()

        // expirationDate is epoch milliseconds 60 seconds ahead, well beyond the 1.5-second sleep.
        val message = """{"type":"heapjs-extend-session","sessionId":"$sessionId",""" +
            """"expirationDate":${System.currentTimeMillis() + 60_000}}"""
        WebViewMessageListener.onPostMessage(WebView(context), WebMessageCompat(message),
            Uri.parse("https://example.com"), true, object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) {}
                override fun postMessage(arrayBuffer: ByteArray) {}
            })
        // 1,500 ms is half a second past the one-second timeout, so the assertion relies on the
        // message having extended the session.
        Thread.sleep(1_500)

        assertEquals(sessionId, Heap.getSessionId())
    }
}
