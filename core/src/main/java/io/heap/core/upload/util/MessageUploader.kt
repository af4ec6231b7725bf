/*
 * Compresses a protobuf message with gzip and POSTs it to a Heap endpoint, returning the HTTP
 * status or -1. The public uploadMessage builds the endpoint from RequestMetadata, sets content
 * and environment headers and gzips the bytes. It then passes them to one of two private
 * overloads: the configured externalNetworkClient when one is set, otherwise a plain
 * HttpURLConnection. externalNetworkClient is mutable state on this singleton, so setting it
 * changes how every later upload is sent.
 */
package io.heap.core.upload.util

import com.google.protobuf.MessageLite

import io.heap.core.common.bail.Bailer
import io.heap.core.common.model.UserToUpload
import io.heap.core.logs.HeapLogger
import io.heap.core.upload.contract.ExternalNetworkClient
import io.heap.core.upload.tls.TLSEnabler

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPOutputStream

/**
 * Helper object to abstract away the actual network upload of messages.
 */
internal object MessageUploader {

    /**
     * Used only for the connect and read timeouts of the HttpURLConnection path; it is not passed
     * to the external client.
     */
    private const val TIMEOUT_MILLIS = 30000

    /**
     * ExternalNetworkClient used to make network requests.
     */
    internal var externalNetworkClient: ExternalNetworkClient? = null

    /**
     * Data class to consolidate all request metadata parameters
     */
    data class RequestMetadata(
        val environmentId: String,
        val userId: String,
        val identity: String?
    ) {
        companion object {
            fun fromUserToUpload(userToUpload: UserToUpload) = RequestMetadata(
                userToUpload.environmentId,
                userToUpload.userId,
                userToUpload.identity
            )
        }

        /**
         * Only identity is URL-encoded; environmentId and userId are inserted as they are.
         * Example: identity "a b", environment E and user U give "?i=a+b&b=android_core&a=E&u=U",
         * and a null identity leaves out the i parameter.
         */
        @Throws(UnsupportedEncodingException::class)
        fun toQueryParams(): String = identity?.let {
            "?i=${URLEncoder.encode(identity, "UTF-8")}&b=android_core&a=$environmentId&u=$userId"
        } ?: "?b=android_core&a=$environmentId&u=$userId"
    }

    /**
     * Gzips the given [message] and uploads it to [baseUrl] with the query string built from
     * [requestMetadata], using the [externalNetworkClient] if one is set.
     * Returns the response code, or -1 if Heap has bailed or a network error occurred.
     */
    fun uploadMessage(baseUrl: URL, message: MessageLite, requestMetadata: RequestMetadata): Int {
        if (Bailer.hasBailed()) return -1

        HeapLogger.trace(messageProvider = { "Attempting to upload message: $message" })

        // The relative spec begins with baseUrl's own path, so scheme, host, port and path are
        // kept, and the metadata query string replaces any query baseUrl carried.
        val fullEndpoint = URL(baseUrl, baseUrl.path + requestMetadata.toQueryParams())

        val customHeaders: MutableMap<String, String> = mutableMapOf()
        customHeaders["Content-Type"] = "application/octet-stream"
        customHeaders["Content-Encoding"] = "gzip"
        customHeaders["X-Heap-Env-Id"] = requestMetadata.environmentId

        // The gzip stream is closed before toByteArray so that its trailer is flushed into the
        // buffer; reading the buffer earlier would give a truncated gzip body.
        val gzippedMessage = ByteArrayOutputStream().use { byteArrayOutputStream ->
            GZIPOutputStream(byteArrayOutputStream).use { gzipOutputStream ->
                gzipOutputStream.write(message.toByteArray())
            }
            byteArrayOutputStream.toByteArray()
        }

        // The let block always returns a non-null Int, so the fallback runs only when no external
        // client is set.
        val responseCode = externalNetworkClient?.let { client ->
            uploadMessage(
                fullEndpoint,
                gzippedMessage,
                customHeaders,
                client
            )
        } ?: uploadMessage(
            fullEndpoint,
            gzippedMessage,
            customHeaders
        )

        HeapLogger.trace("Message upload completed with response code: $responseCode")
        return responseCode
    }

    private fun uploadMessage(messageEndpoint: URL, messageData: ByteArray, customHeaders: Map<String, String>): Int {
        try {
            val conn = (messageEndpoint.openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MILLIS
                readTimeout = TIMEOUT_MILLIS

                // Follow any system defaults for how to handle redirects.
                instanceFollowRedirects = true

                customHeaders.forEach {
                    setRequestProperty(it.key, it.value)
                }

                TLSEnabler.enableTLSv12ForConnection(this)
            }

            // Setting doOutput makes HttpURLConnection send a POST, and closing the stream
            // completes the body before the status is read.
            conn.run {
                doOutput = true
                outputStream
                    .use {
                        it.write(messageData)
                    }
            }

            // Reading responseCode waits for the server's reply. Error statuses such as 500 come
            // back as a code, while connection failures throw IOException and end up as -1 below.
            val responseCode = conn.responseCode
            conn.disconnect()

            return responseCode
        } catch (ex: IOException) {
            HeapLogger.debug(
                message = "Heap failed to upload message to API at $messageEndpoint with exception.",
                throwable = ex
            )

            HeapLogger.warn("A network error occurred while uploading data. Heap will try again later.")
        }
        return -1 // We catch the exception above and return -1 to signify a network error
    }

    /**
     * Passes the full URL, including its query, as a string together with the same headers, always
     * as POST; the timeouts and TLSEnabler above are not applied on this path.
     */
    private fun uploadMessage(
        messageEndpoint: URL,
        messageData: ByteArray,
        customHeaders: Map<String, String>,
        externalNetworkClient: ExternalNetworkClient
    ): Int = externalNetworkClient.uploadMessage(messageEndpoint.toString(), messageData, customHeaders, ExternalNetworkClient.RequestMethod.POST)
}
