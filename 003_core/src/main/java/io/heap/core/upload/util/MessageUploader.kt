/*
 * Sends a protobuf message to an HTTP endpoint as a gzip-compressed body, with the environment id,
 * user id and an optional identity carried in the query string. RequestMetadata builds that query
 * string, and uploadMessage resolves it against the base URL before posting. The connection and
 * read timeouts live in this singleton and are shared by every upload, so setter calls affect all
 * later uploads. uploadMessage returns the HTTP status, or -1 when the Bailer has bailed or an
 * IOException occurs.
 */
package io.heap.core.upload.util

import com.google.protobuf.MessageLite
import io.heap.core.common.bail.Bailer
import io.heap.core.common.model.UserToUpload
import io.heap.core.logs.HeapLogger
import io.heap.core.upload.tls.TLSEnabler
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPOutputStream

object MessageUploader {
    private const val DEFAULT_TIMEOUT_MILLIS = 30000

    data class RequestMetadata(
        val environmentId: String, val userId: String,
        val identity: String?
    ) {
        @Throws(UnsupportedEncodingException::class)
        fun toQueryParams(): String {
            // Only identity is URL-encoded; environmentId and userId are appended exactly as
            // given.
            var queryString: String? = null

            if (identity != null) {
                queryString = URLEncoder.encode(identity, "UTF-8")
            }

            // With identity "a b", environmentId E and userId U this gives
            // "?i=a+b&b=android_core&a=E&u=U"; with a null identity it gives
            // "?b=android_core&a=E&u=U".
            return (if (queryString != null) "?i=$queryString&" else "?") + "b=android_core&a=" + environmentId + "&u=" + userId
        }

        companion object {

            fun fromUserToUpload(userToUpload: UserToUpload): RequestMetadata {
                return RequestMetadata(
                        userToUpload.environmentId, userToUpload.userId,
                        userToUpload.identity
                )
            }
        }
    }

    private var connectionTimeoutMillis = DEFAULT_TIMEOUT_MILLIS
    private var readTimeoutMillis = DEFAULT_TIMEOUT_MILLIS

    /**
     * Set timeout in milliseconds for making a request to the API.
     */
    fun setConnectionTimeout(millis: Int) {
        // A negative value falls back to 30000, while zero is kept, and HttpURLConnection treats
        // zero as no timeout.
        connectionTimeoutMillis = if (millis < 0) DEFAULT_TIMEOUT_MILLIS else millis
    }

    /**
     * Set read timeout in milliseconds for reading data from an established connection.
     */
    fun setReadTimeout(millis: Int) {
        readTimeoutMillis = if (millis < 0) DEFAULT_TIMEOUT_MILLIS else millis
    }

    /**
     * Set upload timeout in milliseconds.
     * Will apply the provided timeout to both [setConnectionTimeout] and [setReadTimeout]
     */
    fun setTimeout(millis: Int) {
        setConnectionTimeout(millis)
        setReadTimeout(millis)
    }

    /**
     * Uploads a message to the specified URL.
     *
     * @param baseUrl URL to upload to.
     * @param message Message to upload.
     * @param requestMetadata Metadata for the request.
     * @return API response code, or -1 if the upload failed.
     */
    fun uploadMessage(
            baseUrl: URL,
            message: MessageLite,
            requestMetadata: RequestMetadata
    ): Int {
        var responseCode = -1
        // After bailing, no connection is opened and -1 is returned at once.
        if (Bailer.hasBailed()) {
            return responseCode
        }

        HeapLogger.trace { "Uploading message: $message" }

        // This call and the URL constructor run outside the try, so their exceptions reach the
        // caller instead of producing -1.
        val queryParams = requestMetadata.toQueryParams()

        val url = URL(baseUrl, queryParams)

        try {
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = connectionTimeoutMillis
            urlConnection.readTimeout = readTimeoutMillis
            urlConnection.instanceFollowRedirects = true
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream")
            urlConnection.setRequestProperty("Content-Encoding", "gzip")
            urlConnection.setRequestProperty("X-Heap-Env-Id", requestMetadata.environmentId)

            // Request properties and the TLS setup must be applied before outputStream is first
            // read, because that read opens the connection.
            TLSEnabler.enableTLSv12ForConnection(urlConnection)

            urlConnection.doOutput = true

            // Closing the gzip stream through use writes the gzip trailer, so the body is complete
            // before the response is read.
            GZIPOutputStream(urlConnection.outputStream).use { gzipStream -> gzipStream.write(message.toByteArray()) }

            // Any status, including error codes, is returned unchanged; only an IOException leaves
            // -1.
            responseCode = urlConnection.responseCode
            urlConnection.disconnect()
        } catch (ex: IOException) {
            HeapLogger.debug("Heap failed to upload message to API at $url with exception.", throwable = ex)

            HeapLogger.warn("A network error occurred while uploading data. Heap will try again later.")
        }
        HeapLogger.trace("Message upload completed with response code: $responseCode")
        return responseCode
    }
}
