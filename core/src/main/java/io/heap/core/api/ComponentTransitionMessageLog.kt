/*
 * Builds the log text for a committed component transition message only when invoked.
 */
package io.heap.core.api

import io.heap.core.common.proto.TrackProtos

internal class ComponentTransitionMessageLog(val message: TrackProtos.Message) : () -> String {
  override fun invoke(): String = "Committed component transition event message:\n $message"
}
