/*
 * Lazily builds one shared TLSv1.2 socket factory and attaches it only to HTTPS connections on
 * devices below API 21; other connections stay untouched.
 */
package io.heap.core.upload.tls

import android.os.Build
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection

object TLSEnabler {
    private val sslSocketFactory: HeapSSLSocketFactory by lazy { HeapSSLSocketFactory() }

    fun enableTLSv12ForConnection(connection: HttpURLConnection) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            (connection as? HttpsURLConnection)?.apply { setSSLSocketFactory(sslSocketFactory) }
    }
}
