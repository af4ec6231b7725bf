/*
 * Wraps one event as a no-argument action that hands it to the API's asynchronous transform
 * pipeline.
 */
package io.heap.core.api

import io.heap.core.transform.TransformableEvent

internal class TransformRunner(
    private val heapApi: HeapApiImpl,
    private val event: TransformableEvent
) : () -> Unit {
    override fun invoke() {
        heapApi.asyncTransformPipeline.runTransforms(event)
    }
}
