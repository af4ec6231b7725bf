/*
 * Gathers the three parts of one tracked interaction into a single shared message builder:
 * pageview info, app visibility and the interaction itself. The parts may arrive in any order.
 * Each setter writes its part and then calls sendIfComplete. Once no part is still missing, the
 * message is queued for insertion exactly once. The queuing posts a job on the source-callback
 * executor, and that job posts the data store insert on the persistence executor.
 */
package io.heap.core.api.model

import io.heap.core.common.contract.DataStoreSdkOperations
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.heapTruncateUtf16Length
import io.heap.core.common.util.JobRunnerService
import io.heap.core.common.util.sanitizeProperties
import io.heap.core.common.util.toDate
import io.heap.core.common.util.toValueMap
import io.heap.core.logs.HeapLogger
import io.heap.core.transform.TransformableEvent

import java.util.concurrent.atomic.AtomicBoolean

class InteractionEvent internal constructor(
    internal val messageBuilder: TrackProtos.Message.Builder,
    private val dataStore: DataStoreSdkOperations,
    private val sourceCallbacksExecutor: JobRunnerService,
    private val persistenceExecutor: JobRunnerService,
    internal val transformableEvent: TransformableEvent
) {
    /**
     * Set as soon as the insert has been scheduled, so any later call to sendIfComplete only logs
     * and returns.
     */
    private var messageCommittedToDataStore = AtomicBoolean(false)
    /**
     * Each needs flag starts true and turns false when its part is written; all three must be
     * false before the message is persisted.
     */
    private var needsPageviewInfo = AtomicBoolean(true)
    private var needsAppVisibilityState = AtomicBoolean(true)
    private var needsInteractionEvent = AtomicBoolean(true)

    @get:Synchronized @set:Synchronized var interactionType: InteractionType? = null
    @get:Synchronized @set:Synchronized var interactionCustomType: String? = null
    @get:Synchronized @set:Synchronized var nodes: List<NodeInfo>? = null
    @get:Synchronized @set:Synchronized var callbackName: String? = null
    @get:Synchronized @set:Synchronized var activeContexts: List<NodeInfo>? = null

    private var sanitizedSourceProperties: Map<String, String>? = null

    /**
     * The setter stores the sanitized copy, so reading back returns the sanitized map, or an empty
     * map if nothing was ever set.
     */
    @get:Synchronized @set:Synchronized var sourceProperties: Map<String, Any>
        get() = sanitizedSourceProperties ?: emptyMap()
        set(value) {
            sanitizedSourceProperties = value.sanitizeProperties()
        }

    @Synchronized fun setPageviewInfo(pageviewInfo: CommonProtos.PageviewInfo) {
        // getAndSet lets only the first call write its value; any later pageview info is ignored.
        if (needsPageviewInfo.getAndSet(false)) {
            messageBuilder.pageviewInfo = pageviewInfo
            sendIfComplete()
        }
    }

    @Synchronized fun setAppVisibilityState(appVisibility: TrackProtos.Event.AppVisibility) {
        if (needsAppVisibilityState.getAndSet(false)) {
            // buildPartial lets the visibility state merge into whatever event is already in the
            // builder, even if that event is not yet complete.
            messageBuilder.event = messageBuilder.event.toBuilder()
                .setAppVisibilityState(appVisibility)
                .buildPartial()
            sendIfComplete()
        }
    }

    @Synchronized
    fun commit() {
        // The synchronized properties are read once into locals, so the checks and the building
        // below all see the same values.
        val interaction = interactionType
        val customInteraction = interactionCustomType
        val nodeList = nodes
        // Nothing is written unless there is a type (built-in or custom) and a node list;
        // otherwise the call has no effect.
        if ((interaction != null || customInteraction != null) && nodeList != null) {
            val interactionBuilder = TrackProtos.Interaction.newBuilder()
            // A built-in type takes precedence; the custom name is used only when interactionType
            // is null.
            if (interaction != null) {
                interactionBuilder.setBuiltin(interaction.kind)
            } else if (customInteraction != null) {
                // The custom name is limited to 1024 UTF-16 units. The second value of the
                // returned pair signals truncation, which only causes a debug log.
                val truncatedValue = customInteraction.heapTruncateUtf16Length(1024)
                if (truncatedValue.second) {
                    HeapLogger.debug(
                        "Custom event name exceeds max length. The value has been truncated. \n" +
                        "Was: $customInteraction \n" +
                        "Now: ${truncatedValue.first}"
                    )
                }
                interactionBuilder.setCustom(truncatedValue.first)
            }
            interactionBuilder.addAllNodes(nodeList.map(NodeInfo::toNode))
            callbackName?.let(interactionBuilder::setCallbackName)
            sanitizedSourceProperties?.let {
                interactionBuilder.putAllSourceProperties(it.toValueMap())
            }
            messageBuilder.event = messageBuilder.event.toBuilder()
                .setInteraction(interactionBuilder.build())
                .buildPartial()
            activeContexts?.let { messageBuilder.addAllActiveContexts(it.map(NodeInfo::toNode)) }
            // This flag is cleared only after the event and active contexts are in the builder, so
            // sendIfComplete sees a finished message.
            needsInteractionEvent.set(false)
            sendIfComplete()
        }
    }

    // Persists the message once pageview info, app visibility and the interaction have all been set.
    @Synchronized
    private fun sendIfComplete() {
        // Keeps the same message from being queued for insertion a second time.
        if (messageCommittedToDataStore.get()) {
            HeapLogger.trace("Interaction event message has already been committed to the event data store.")
            return
        }
        if (!needsPageviewInfo.get() && !needsAppVisibilityState.get() && !needsInteractionEvent.get()) {
            // The flag is set before the jobs are posted, so any later call stops at the check
            // above.
            messageCommittedToDataStore.set(true)

            sourceCallbacksExecutor.execute {
                persistenceExecutor.execute {
                    dataStore.insertPendingMessage(
                        messageBuilder.envId,
                        messageBuilder.userId,
                        messageBuilder.sessionInfo.id,
                        messageBuilder.time.toDate(),
                        messageBuilder,
                        transformableEvent
                    )
                }
            }
            // The logged name falls back to the custom type when no built-in type was set.
            HeapLogger.debug(
                "Tracked ${interactionType?.name ?: interactionCustomType} interaction " +
                "from ${messageBuilder.sourceLibrary?.name}"
            )
            HeapLogger.trace {
                "Committed interaction event message:\n " +
                messageBuilder.build()
            }
        } else {
            HeapLogger.trace("Interaction event message is incomplete and will not be committed to the event data store.")
        }
    }
}
