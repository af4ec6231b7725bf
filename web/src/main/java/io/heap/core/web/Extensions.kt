/*
 * Builds the cookie value as a JSON object of session id, user id and identity, already
 * percent-encoded. String values are JSON-escaped and then URL-encoded, while the braces, quotes,
 * colons and commas are written directly in encoded form.
 */
package io.heap.core.web

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

import java.net.URLEncoder

fun StringBuilder.appendJSONEscapedAndURLEncoded(string: String): StringBuilder {
  val s = string.replace("\\", "\\\\").replace("\t", "\\t").replace("\b", "\\b").replace("\n", "\\n").replace(
      "\r", "\\r").replace("'", "\\'").replace("\"", "\\\"")
  // URLEncoder turns spaces into '+', so each '+' becomes %20. A literal plus in the input was
  // already encoded as %2B and is left alone.
  return this.append(URLEncoder.encode(s, "UTF-8").replace("+", "%20"))
}

/**
 * Appends a JSON key/value pair with URL encoded quotes and value
 */
fun StringBuilder.appendURLEncodedJSONProperty(key: String, value: String?): StringBuilder =
    if (value != null) {
      this.append("%22$key%22:%22").appendJSONEscapedAndURLEncoded(value).append("%22")
    } else {
      this.append("%22$key%22:null")
    }

/**
 * Helper to build the value part of the heap js cookie
 */
fun StringBuilder.appendHeapJsCookiePayload(environment: EnvironmentState): StringBuilder {
  this.append("{").appendURLEncodedJSONProperty("sessionId",
      environment.activeSession.id).append("%2C").appendURLEncodedJSONProperty("userId",
      environment.userId)
  if (environment.hasIdentity()) {
    this.append("%2C").appendURLEncodedJSONProperty("identity", environment.identity)
  } else {
    // The identity key is present either way; when there is no identity its value is null.
    this.append("%2C").appendURLEncodedJSONProperty("identity", null)
  }
  this.append("}")
  return this
}
