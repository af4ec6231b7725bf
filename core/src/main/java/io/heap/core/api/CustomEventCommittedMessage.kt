/*
 * Builds, only when invoked, a text line reporting a committed custom event, with the message's
 * string form.
 */
package io.heap.core.api

import io.heap.core.common.proto.TrackProtos

internal class CustomEventCommittedMessage(
  private val message: TrackProtos.Message
) : () -> String {
  override fun invoke(): String = "Committed custom event message:\n $message"
}
