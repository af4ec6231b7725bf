/*
 * Maps each notification source exposed to callers onto the protobuf NotificationSource value held
 * in its internal kind field, so the protobuf type stays hidden outside the module.
 */
package io.heap.core.api.model

import io.heap.core.common.proto.TrackProtos

enum class NotificationInteractionSource(internal val kind: TrackProtos.NotificationInteraction.NotificationSource) {
    UNKNOWN(TrackProtos.NotificationInteraction.NotificationSource.SOURCE_UNKNOWN),
    PUSH_SERVICE(TrackProtos.NotificationInteraction.NotificationSource.SOURCE_PUSH_SERVICE),
    GEOFENCE(TrackProtos.NotificationInteraction.NotificationSource.SOURCE_GEOFENCE),
    CALENDAR(TrackProtos.NotificationInteraction.NotificationSource.SOURCE_CALENDAR),
    TIME_INTERVAL(TrackProtos.NotificationInteraction.NotificationSource.SOURCE_TIME_INTERVAL)
}
