/*
 * Lets a WebView integration ask to extend a specific session's expiration.
 */
package io.heap.core.web.contract

import java.util.Date

interface SessionExtender {

    fun extendSpecificSession(sessionId: String, preferredExpirationDate: Date)
}
