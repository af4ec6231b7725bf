/*
 * Builds one interaction message from three pieces that arrive separately (pageview info, app
 * visibility state, and the interaction details applied by commit) and queues it for the data
 * store once all three are present. Each piece is gated by its own flag. Pageview info and
 * visibility are accepted only on their first call. Each setter and commit ends in sendIfComplete,
 * so the pieces may come in any order, and whichever fills the last gap triggers a single build
 * and an asynchronous insert. The synchronized members share one lock on the instance, which
 * serializes changes to the shared builder.
 */
package io.heap.core.api.model

import io.heap.core.common.contract.DataStoreSdkOperations
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.JobRunnerService
import io.heap.core.common.util.heapTruncateUtf16Length
import io.heap.core.common.util.toDate
import io.heap.core.logs.HeapLogger
import java.util.concurrent.atomic.AtomicBoolean

internal class InteractionEvent(
    internal val messageBuilder: TrackProtos.Message.Builder,
    private val dataStore: DataStoreSdkOperations,
    private val dataStoreExecutor: JobRunnerService
) {
    /**
     * Set once the message has been built and queued, so the insert happens at most once even if
     * more pieces arrive afterwards.
     */
    private var messageCommittedToDataStore = AtomicBoolean(false)
    /**
     * These three flags start true and are cleared as their pieces are supplied; the message
     * counts as complete only when all three are false.
     */
    private var needsPageviewInfo = AtomicBoolean(true)
    private var needsAppVisibilityState = AtomicBoolean(true)
    private var needsInteractionEvent = AtomicBoolean(true)

    @get:Synchronized
    @set:Synchronized
    var interactionType: InteractionType? = null

    @get:Synchronized
    @set:Synchronized
    var interactionCustomType: String? = null

    @get:Synchronized
    @set:Synchronized
    var nodes: List<NodeInfo>? = null

    @get:Synchronized
    @set:Synchronized
    var callbackName: String? = null

    @get:Synchronized
    @set:Synchronized
    var activeContexts: List<NodeInfo>? = null

    @Synchronized
    fun setPageviewInfo(pageviewInfo: TrackProtos.PageviewInfo) {
        // getAndSet lets only the first call through, so later pageview info is ignored even if it
        // differs.
        if (needsPageviewInfo.getAndSet(false)) {
            messageBuilder.pageviewInfo = pageviewInfo
            sendIfComplete()
        }
    }

    @Synchronized
    fun setAppVisibilityState(appVisibility: TrackProtos.Event.AppVisibility) {
        if (needsAppVisibilityState.getAndSet(false)) {
            // The event is rebuilt with buildPartial because its interaction may not be set yet.
            messageBuilder.event = messageBuilder.event
                .toBuilder()
                .setAppVisibilityState(appVisibility)
                .buildPartial()
            sendIfComplete()
        }
    }

    @Synchronized
    fun commit() {
        // Copied to locals so the null checks smart-cast; without a builtin or custom type plus a
        // node list, commit does nothing.
        val interactionType = interactionType
        val interactionCustomType = interactionCustomType
        val nodes = nodes

        if ((interactionType != null || interactionCustomType != null) && nodes != null) {
            val interaction = TrackProtos.Interaction.newBuilder()
            // A builtin type wins when both a builtin and a custom type are set.
            if (interactionType != null) {
                interaction.builtin = interactionType.kind
            } else if (interactionCustomType != null) {
                // Custom names are cut to 1024 UTF-16 units, and the second value flags a cut: a
                // 1500-unit name keeps its first 1024 and is logged.
                val customResult = heapTruncateUtf16Length(interactionCustomType, 1024)
                if (customResult.second) {
                    HeapLogger.debug(
                        "Custom event name exceeds max length. The value has been truncated. \nWas: $interactionCustomType " +
                            "\nNow: ${customResult.first}"
                    )
                }
                interaction.custom = customResult.first
            }

            interaction.addAllNodes(nodes.map { it.toNode() })
            callbackName?.let { interaction.callbackName = it }
            val event = messageBuilder.event.toBuilder()
            event.interaction = interaction.build()
            messageBuilder.event = event.buildPartial()

            val activeContextList = activeContexts
            if (activeContextList != null) {
                activeContextList.map { it.toNode() }.let { nodes ->
                    messageBuilder.addAllActiveContexts(nodes)
                }
            }

            // Reached only when the interaction was applied, so an incomplete commit leaves the
            // message waiting.
            needsInteractionEvent.set(false)
            sendIfComplete()
        }
    }

    @Synchronized
    private fun sendIfComplete() {
        if (messageCommittedToDataStore.get()) {
            HeapLogger.trace("Interaction event message has already been committed to the event data store.")
            return
        }

        val isMessageComplete: Boolean =
            !(needsPageviewInfo.get() || needsAppVisibilityState.get() || needsInteractionEvent.get())

        if (isMessageComplete) {
            // Marked before the asynchronous insert so that any later call stops at the guard
            // above.
            messageCommittedToDataStore.set(true)
            val completedMessage = messageBuilder.build()
            // The insert runs on the data store executor, keyed by the env, user, session and time
            // taken from the built message.
            dataStoreExecutor.execute {
                dataStore.insertPendingMessage(
                    envId = completedMessage.envId,
                    userId = completedMessage.userId,
                    sessionId = completedMessage.sessionInfo.id,
                    time = toDate(completedMessage.time),
                    pendingMessage = completedMessage
                )
            }
            HeapLogger.debug("Tracked ${interactionType?.name ?: interactionCustomType} interaction from ${completedMessage.sourceLibrary?.name}")
            HeapLogger.trace {
                "Committed interaction event message:\n $completedMessage"
            }
        } else {
            HeapLogger.trace("Interaction event message is incomplete and will not be committed to the event data store.")
        }
    }
}
