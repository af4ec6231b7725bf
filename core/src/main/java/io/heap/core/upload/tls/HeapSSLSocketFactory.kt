/*
 * Wraps the platform's TLS socket factory so that any SSLSocket it hands out has only TLSv1.2
 * enabled. The delegate is built once, at construction, from a "TLS" SSLContext. That context is
 * set up with the default trust managers, which must be exactly one X509TrustManager. Each
 * createSocket overload forwards to the delegate and then narrows the socket's protocols, while
 * cipher-suite queries pass straight through.
 */
package io.heap.core.upload.tls

import io.heap.core.common.bail.HeapException
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class HeapSSLSocketFactory : SSLSocketFactory() {

    private fun getTrustManagers() =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                init(null as KeyStore?)
            }.trustManagers.apply {
                // Any other result aborts construction with HeapException: no managers, several
                // managers, or a first entry that is not an X509TrustManager.
                if (size != 1 || this[0] !is X509TrustManager) {
                    throw HeapException("Unexpected default trust managers: ${contentToString()}")
                }
            }

    private fun enableTLSForSocket(socket: Socket): Socket {
        (socket as? SSLSocket)?.enabledProtocols = arrayOf("TLSv1.2")
        return socket
    }

    override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean): Socket? =
            delegate.createSocket(socket, host, port, autoClose).let { enableTLSForSocket(it) }

    override fun createSocket(host: String?, port: Int): Socket? =
            delegate.createSocket(host, port).let { enableTLSForSocket(it) }

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket? =
            delegate.createSocket(host, port, localHost, localPort).let { enableTLSForSocket(it) }

    override fun createSocket(host: InetAddress?, port: Int): Socket? =
            delegate.createSocket(host, port).let { enableTLSForSocket(it) }

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket? =
            delegate.createSocket(address, port, localAddress, localPort).let { enableTLSForSocket(it) }

    override fun createSocket(): Socket? = delegate.createSocket().let { enableTLSForSocket(it) }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    private val delegate: SSLSocketFactory
    init {
        try {
            delegate = SSLContext.getInstance("TLS").apply {
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // selects the default source.
                init(null, getTrustManagers(), null)
            }.socketFactory
        } catch (e: NoSuchAlgorithmException) {
            throw HeapException("TLS not supported on this device.", e)
        }
    }
}
