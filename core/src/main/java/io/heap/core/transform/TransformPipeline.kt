/*
 * Keeps an ordered list of transformers and runs each one over an event. Names are deduplicated,
 * so only the first transformer registered under a given name is kept. Every method locks on the
 * list, so adding, running and clearing never interleave.
 */
package io.heap.core.transform

import io.heap.core.logs.HeapLogger
import io.heap.core.transform.contract.Transformer

class TransformPipeline {
    private val transformers = mutableListOf<Transformer>()
    /**
     * Membership is tracked by name, so a second transformer with the same name is ignored even if
     * it is a different object.
     */
    private val namesOfRegisteredTransformers = linkedSetOf<String>()

    fun add(transformer: Transformer) {
        synchronized(transformers) {
            if (transformer.name !in namesOfRegisteredTransformers) {
                transformers.add(transformer)
                namesOfRegisteredTransformers.add(transformer.name)
                // Only the first registration under a name triggers this callback, and it runs
                // while the lock is still held.
                transformer.onRegisteredWithHeap()
            }
        }
    }

    fun runTransforms(event: TransformableEvent) {
        synchronized(transformers) {
            // Transformers run in registration order, so a later one sees the changes made by
            // earlier ones.
            transformers.forEach {
                try {
                    it.transform(event)
                } catch (e: ThreadDeath) {
                    throw e
                } catch (e: Throwable) {
                    HeapLogger.warn("Transformer with name \"${it.name}\" has failed." +
                        " Data will continue to be persisted, but events may be missing or contain incorrect properties." +
                        " Check your Transformer implementation.",
                        throwable = e)
                }
            }
        }
    }

    /**
     * Clearing the name set as well allows previously used names to be registered again.
     */
    internal fun clear() {
        synchronized(transformers) {
            transformers.clear()
            namesOfRegisteredTransformers.clear()
        }
    }
}
