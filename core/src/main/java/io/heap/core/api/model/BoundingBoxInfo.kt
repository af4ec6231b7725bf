/*
 * Holds a rectangle as integer position and size, and converts it to the protobuf BoundingBox
 * message.
 */
package io.heap.core.api.model

import io.heap.core.common.proto.EVProtos

data class BoundingBoxInfo(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
) {
    /**
     * x and y become the position point and width and height become the size, copied as given with
     * no range checks.
     */
    internal fun toBoundingBox(): EVProtos.BoundingBox {
        return EVProtos.BoundingBox.newBuilder()
            .setPosition(
                EVProtos.Point.newBuilder()
                    .setX(x)
                    .setY(y)
                    .build()
            )
            .setSize(
                EVProtos.Dimensions.newBuilder()
                    .setWidth(width)
                    .setHeight(height)
                    .build()
            )
            .build()
    }
}
