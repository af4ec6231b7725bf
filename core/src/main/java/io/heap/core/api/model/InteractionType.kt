/*
 * Pairs each public built-in interaction type with its protobuf BuiltinKind, which
 * InteractionEvent.commit writes when interactionType is set.
 */
package io.heap.core.api.model

import io.heap.core.common.proto.TrackProtos

enum class InteractionType(internal val kind: TrackProtos.Interaction.BuiltinKind) {
    UNSPECIFIED(TrackProtos.Interaction.BuiltinKind.BUILTIN_KIND_UNSPECIFIED),
    CLICK(TrackProtos.Interaction.BuiltinKind.BUILTIN_KIND_CLICK),
    TOUCH(TrackProtos.Interaction.BuiltinKind.BUILTIN_KIND_TOUCH),
    CHANGE(TrackProtos.Interaction.BuiltinKind.BUILTIN_KIND_CHANGE),
    SUBMIT(TrackProtos.Interaction.BuiltinKind.BUILTIN_KIND_SUBMIT)
}
