/*
 * Receives JSON messages that page scripts post through a bridge named "HeapAndroidBridge" on a
 * WebView, and passes session-extension requests to a shared SessionExtender. register attaches
 * this singleton listener only when the device's WebView supports web message listeners.
 * onPostMessage parses each message's "type" and hands it to handleMessage. handleMessage returns
 * null for every type, so no reply is ever posted back. The extender is a mutable field on the
 * object, so it must be set before messages arrive, or extension requests are dropped.
 */
package io.heap.core.web

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.heap.core.logs.HeapLogger
import io.heap.core.web.contract.SessionExtender
import org.json.JSONObject
import java.util.Date

object WebViewMessageListener : WebViewCompat.WebMessageListener {
    /**
     * Every WebView registered with this singleton uses the same extender. When it is null,
     * extend-session messages are parsed but have no effect.
     */
    var sessionExtender: SessionExtender? = null

    fun register(webView: WebView, allowedOriginRules: Set<String>) {
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(webView, "HeapAndroidBridge", allowedOriginRules, this)
            } else {
                HeapLogger.warn("Device does not support WebView message listeners.")
            }
        } catch (td: ThreadDeath) {
            // Rethrown so the catch-all below does not swallow thread termination.
            throw td
        } catch (t: IllegalArgumentException) {
            // Malformed origin rules make addWebMessageListener throw this, and the failure is
            // logged instead of propagated.
            HeapLogger.warn("Failed to attach to WebView because $allowedOriginRules is an invalid origin list.", null, t)
        } catch (t: Throwable) {
            HeapLogger.warn("Failed to attach to WebView due to an unexpected exception.", null, t)
        }
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy
    ) {
        try {
            // Messages with null data are ignored.
            val data = message.data ?: return
            // Malformed JSON or a missing "type" throws JSONException, which is caught and logged
            // below.
            val payload = JSONObject(data)
            val type = payload.getString("type")
            val response: JSONObject = handleMessage(type, payload) ?: return

            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                replyProxy.postMessage(response.toString())
            }
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            HeapLogger.warn("Failed to process message from WebView.", null, t)
        }
    }

    private fun handleMessage(type: String, payload: JSONObject): JSONObject? {
        return when (type) {
            "heapjs-extend-session" -> {
                val sessionId = payload.getString("sessionId")
                // Passed to Date(long), so it is read as epoch milliseconds. A JSON value of 0
                // becomes the epoch instant.
                val expirationDate = payload.getLong("expirationDate")
                sessionExtender?.extendSpecificSession(sessionId, Date(expirationDate))
                null
            }
            else -> {
                HeapLogger.warn("Unknown message type $type from WebView.")
                null
            }
        }
    }
}
