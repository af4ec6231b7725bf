package io.heap.core.upload.contract

/**
 * A client of the app's own that sends Heap's uploads in place of HttpURLConnection; set it through
 * HeapInternal.setExternalNetworkClient.
 */
interface ExternalNetworkClient {

    /**
     * Sends [data] to [url] with the given [headers] and returns the HTTP response code.
     */
    fun uploadMessage(url: String, data: ByteArray, headers: Map<String, String>, method: RequestMethod): Int

    enum class RequestMethod {
        POST
    }
}
