/*
 * Receives JSON messages that web content in a WebView posts through a JavaScript bridge object
 * named "HeapAndroidBridge" and turns supported ones into SDK calls. register attaches this single
 * shared listener only when the WebView feature is available, limited to the given origin rules.
 * onPostMessage parses each message, dispatches on its "type" field and posts back any non-null
 * reply. Failures in either step are logged rather than thrown, except ThreadDeath.
 */
package io.heap.core.support

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.heap.core.Heap
import io.heap.core.logs.HeapLogger
import java.util.Date
import org.json.JSONObject

internal object WebViewMessageListener : WebViewCompat.WebMessageListener {
    @SuppressLint("RequiresFeature")
    fun register(webView: WebView, allowedOriginRules: Set<String>) {
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(
                    webView,
                    "HeapAndroidBridge",
                    allowedOriginRules,
                    this
                )
            } else {
                HeapLogger.warn("Device does not support WebView message listeners.")
            }
        } catch (e: ThreadDeath) {
            // Rethrown so the broad Throwable catch below does not swallow a thread stop.
            throw e
        } catch (e: IllegalArgumentException) {
            HeapLogger.warn(
                "Failed to attach to WebView because $allowedOriginRules is an invalid origin list.",
                null,
                e
            )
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
            // Messages with null data are ignored without a log or reply.
            val data = message.data ?: return
            val json = JSONObject(data)

            // Data that is not JSON, or a missing "type" field, throws JSONException, which is
            // caught and logged below.
            val type = json.getString("type")
            val response = handleMessage(type, json)

            if (response != null) {
                // handleMessage returns null for every type it handles, so no reply is posted at
                // present.
                replyProxy.postMessage(response.toString())
            }
        } catch (e: ThreadDeath) {
            throw e
        } catch (t: Throwable) {
            HeapLogger.warn("Failed to process message from WebView.", null, t)
        }
    }

    private fun handleMessage(type: String, json: JSONObject): JSONObject? {
        return when (type) {
            "heapjs-extend-session" -> {
                val sessionId = json.getString("sessionId")
                // The value is read as milliseconds since the epoch, as Date expects.
                val expirationDate = json.getLong("expirationDate")
                Heap.extendSpecificSession(sessionId, Date(expirationDate))
                null
            }
            else -> {
                HeapLogger.warn("Unknown message type $type from WebView.")
                null
            }
        }
    }
}
