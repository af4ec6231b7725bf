/*
 * Applies the side effects of one state update. It reads the outcome flags and the new state from
 * the update results and, flag by flag in a fixed order, queues persistence work on the
 * persistence executor, calls each source and runtime bridge, and notifies the Contentsquare
 * integration and the web views. Source and bridge callbacks run inside runBlocking, so the
 * invoking thread waits for each one to return before it moves on. Database work is only handed to
 * the executor and runs later on that executor.
 */
package io.heap.core.api

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.toValueMap
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.UpdateResults
import io.heap.core.transform.TransformableEvent
import io.heap.core.web.WebViewIntegrationHandler
import java.util.Date
import kotlinx.coroutines.runBlocking

/**
 * Built from one update's results together with the sources, bridges, foreground flag and activity
 * captured at that moment. The event may be null, and every branch that writes messages is skipped
 * when it is.
 */
internal class HandleChangesAction(
        private val updateResults: UpdateResults,
        private val transformableEvent: TransformableEvent?,
        private val currentSources: Map<String, Source>,
        private val currentRuntimeBridges: List<RuntimeBridge>,
        private val heapApi: HeapApiImpl,
        private val timestamp: Date,
        private val isInForeground: Boolean,
        private val currentActivity: ActivityInfo?,
        private val sourceLibrary: SourceInfo?
) : () -> Unit {

    override fun invoke() {
        val outcomes = updateResults.outcomes
        val state = updateResults.current
        val environment = state.environment
        val activeSession = environment.activeSession
        val unattributedPageviewInfo = environment.activeUnattributedPageview
        val lastPageviewInfo = state.lastPageviewInfo

        // Whenever an event exists, the transform runner is queued first, whatever the flags are,
        // so it is on the executor ahead of any session or message task that this update adds.
        transformableEvent?.let {
            heapApi.persistenceExecutor.execute(TransformRunner(heapApi, it))
        }

        // A stop and start in the same update counts as a restart: the old recording is stopped
        // before the start branch below runs.
        if (outcomes.recordingStopped) {
            // Sources are stopped one at a time. Because of runBlocking, the trace line is written
            // only after a source's stop work has returned, and only then does the next source
            // start.
            for (entry in currentSources) {
                runBlocking { stopSourceRecording(entry) }
                HeapLogger.trace("Source ${entry.key} has completed all work related to stopRecording.")
            }
            for (bridge in currentRuntimeBridges) {
                runBlocking { stopBridgeRecording(bridge) }
                HeapLogger.trace(
                        "Bridge of type ${bridge.javaClass.simpleName} has completed all work " +
                                "related to stopRecording."
                )
            }
        }

        if (outcomes.userCreated) {
            // User creation is queued ahead of the identity task, so both reach the executor in
            // that order when a single update sets both flags.
            heapApi.persistenceExecutor.execute(CreateNewUserTask(
                    heapApi, environment, timestamp, updateResults.outcomes
            ))
        }
        if (outcomes.identitySet) {
            heapApi.persistenceExecutor.execute(SetIdentityTask(heapApi, environment))
        }
        if (outcomes.recordingStarted) {
            for (entry in currentSources) {
                runBlocking {
                    // Sources receive the full current state and outcomes, so they can read flags
                    // such as sessionCreated.
                    startRecording(
                            sourceEntry = entry,
                            state = updateResults.current,
                            outcomes = updateResults.outcomes,
                            isInForeground = isInForeground,
                            timestamp = timestamp,
                            currentActivity = currentActivity
                    )
                }
                HeapLogger.trace("Source ${entry.key} has completed all work related to startRecording")
            }
            for (bridge in currentRuntimeBridges) {
                runBlocking {
                    bridge.onStartRecording(updateResults.current.options)
                    // This return only leaves the runBlocking lambda, so the trace below is still
                    // logged. When the same update created a session, the foreground and activity
                    // callbacks are skipped here, and the bridge is reached through
                    // bridgeSessionStart in the session branch instead.
                    if (updateResults.outcomes.sessionCreated) {
                        return@runBlocking
                    }
                    if (isInForeground) {
                        bridge.onApplicationForegrounded(timestamp)
                    }
                    if (currentActivity != null) {
                        bridge.onActivityForegrounded(currentActivity, timestamp)
                    }
                }
                HeapLogger.trace(
                        "Bridge of type ${bridge.javaClass.simpleName} has completed all work " +
                                "related to startRecording."
                )
            }
            // The option value is multiplied by 1000 before it is stored, so for example 15
            // becomes 15000L.
            heapApi.uploadCoordinatorService.uploadInterval =
                    (updateResults.current.options.uploadInterval * 1000L).toLong()
        }
        if (outcomes.sessionCreated) {
            // Both calls share one executor task, so the pageview message is inserted only after
            // createSessionIfNeeded has returned. Nothing is written when there is no event. The
            // last argument is true exactly when this update did not receive metadata.
            transformableEvent?.let {
                heapApi.persistenceExecutor.execute {
                    heapApi.dataStoreSdkOperations.createSessionIfNeeded(
                            environment,
                            environment.userId,
                            activeSession.id,
                            timestamp,
                            activeSession,
                            it,
                            !outcomes.receivedMetadata
                    )
                    heapApi.dataStoreSdkOperations.insertPendingMessage(
                            environment.envId,
                            environment.userId,
                            activeSession.id,
                            timestamp,
                            TrackProtos.Message.newBuilder().apply {
                                // The message id is taken from the unattributed pageview, so the
                                // message and its pageviewInfo carry the same id.
                                id = unattributedPageviewInfo.id
                                envId = environment.envId
                                userId = environment.userId
                                // Identity is set only when the environment has one, so the field
                                // stays unset on the message otherwise.
                                if (environment.hasIdentity()) {
                                    identity = environment.identity
                                }
                                time = Timestamp.newBuilder().buildTimeFromDate(timestamp)
                                baseLibrary = heapApi.infoBuilder.baseLibraryInfo
                                application = heapApi.infoBuilder.applicationInfo
                                device = heapApi.infoBuilder.deviceInfo
                                sessionInfo = activeSession
                                pageviewInfo = unattributedPageviewInfo

                                putAllProperties(
                                        environment.propertiesMap.toValueMap()
                                )
                                pageview = Empty.getDefaultInstance()
                            },
                            it
                    )
                }
            }

            val contentsquareIntegration = heapApi
                    .contentsquareExternalIntegrationProvider
                    .contentsquareExternalIntegration
            // The flag is assigned before any source or bridge learns of the new session.
            // onSourcesNotifiedOfSessionStart runs only after all of them have returned.
            contentsquareIntegration?.currentSessionCameFromContentSquare =
                    outcomes.sessionComesFromContentsquare

            // Sources and then bridges each finish their session-start handling in turn before the
            // next one is called.
            for (entry in currentSources) {
                runBlocking {
                    sourceSessionStart(
                            sourceEntry = entry,
                            activeSession = activeSession,
                            timestamp = timestamp
                    )
                }
            }

            for (bridge in currentRuntimeBridges) {
                runBlocking {
                    bridgeSessionStart(
                            bridge = bridge,
                            activeSession = activeSession,
                            timestamp = timestamp
                    )
                }
            }

            heapApi.contentsquareExternalIntegrationProvider
                    .contentsquareExternalIntegration
                    ?.onSourcesNotifiedOfSessionStart()
        }
        if (outcomes.sessionResumed) {
            heapApi.contentsquareExternalIntegrationProvider
                    .contentsquareExternalIntegration
                    ?.onSessionResumed()
        }
        if (outcomes.sourcePageviewTracked) {
            // Source pageviews are written with the state's last pageview info and the source
            // library. The unattributed pageview used by the session branch plays no part here.
            if (transformableEvent != null) {
                heapApi.persistenceExecutor.execute(PendingMessageInsert(
                        heapApi, environment, activeSession, timestamp, transformableEvent,
                        lastPageviewInfo, sourceLibrary
                ))
            }
        }

        if (outcomes.versionChanged) {
            // A version change produces a message only when an event was supplied. That message is
            // tied to the unattributed pageview.
            transformableEvent?.let { transformableEvent ->
                heapApi.persistenceExecutor.execute(InsertPendingMessageTask(
                        heapApi, environment, activeSession, timestamp, transformableEvent,
                        unattributedPageviewInfo, updateResults.outcomes
                ))
            }
        }
        if (outcomes.recordingStarted) {
            // Pruning and the database size task are queued after every message task above. The
            // size task is added only when the configured maximum differs from the default.
            heapApi.persistenceExecutor.execute(PruneOldDataTask(
                    heapApi, environment, activeSession, timestamp, updateResults.current
            ))

            if (updateResults.current.options.maximumDatabaseSize != Options.DEFAULT_MAXIMUM_DATABASE_SIZE) {
                heapApi.persistenceExecutor.execute(SetMaximumDatabaseSizeTask(heapApi, updateResults.current))
            }
        }

        if (outcomes.sessionCreated || outcomes.identitySet) {
            // This is called directly rather than through the executor, and it runs even when no
            // event was supplied.
            WebViewIntegrationHandler.updateAllWebViews(environment, timestamp)
        }
    }
}
