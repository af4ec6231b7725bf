/*
 * Carries per-event identifiers and optional properties that transformers may set, then copies
 * them into a track message builder. Each non-null assignment of the properties also records a
 * session replay string, and applyTo writes both into the builder.
 */
package io.heap.core.transform

import io.heap.core.common.proto.TrackProtos
import io.heap.core.transform.contract.Transformable

import java.util.Date

class TransformableEvent(
    val environmentId: String,
    val userId: String,
    val sessionId: String,
    override val timestamp: Date,
) : Transformable {
    /**
     * Grows by one entry per non-null assignment and is never cleared, so assigning properties
     * twice yields two entries.
     */
    internal val sessionReplays = mutableListOf<String>()

    override var contentsquareProperties: ContentsquareProperties?
            = null
        set(value) {
            field = value
            // Setting null clears the property but keeps entries that were already added.
            if (value != null) {
                // Fields are joined in the order cspid, csuu, cssn, cspvid, csts, separated by an
                // encoded slash; for example, values p, u, 1, 2, 3 give "cs:p%2Fu%2F1%2F2%2F3".
                sessionReplays.add(
                    "cs:" +
                        value.cspid +
                        "%2F" +
                        value.csuu +
                        "%2F" +
                        value.cssn +
                        "%2F" +
                        value.cspvid +
                        "%2F" +
                        value.csts,
                )
            }
        }

    fun applyTo(messageBuilder: TrackProtos.Message.Builder) {
        if (sessionReplays.isNotEmpty()) {
            // Multiple entries are joined with ";"; when the list is empty, the builder field is
            // left untouched.
            messageBuilder.sessionReplay = sessionReplays.joinToString(";")
        }
        // Only the most recently assigned properties are copied, even when several replay entries
        // exist.
        contentsquareProperties?.let {
            with(TrackProtos.CSProperties.newBuilder()) {
                cspid = it.cspid
                cspvid = it.cspvid
                cssn = it.cssn
                csts = it.csts
                csuu = it.csuu
                messageBuilder.csProperties = build()
            }
        }
    }
}
