/*
 * Implements the core SDK API on top of a StateManager. Most calls that change recording state
 * take a fair reentrant lock and ask the StateManager for UpdateResults. When the outcomes call
 * for an event, they run the synchronous transform pipeline before queuing change handling on the
 * source-callback executor. Blocking steps, such as pageview resolution through runBlocking, sit
 * between two locked sections, so the lock is not held while they wait. Services are created
 * lazily from their providers on first use, and the uploader is started outside the lock only when
 * an update reports that recording started.
 */
package io.heap.core.api

import com.google.protobuf.Timestamp

import io.heap.core.HeapJsSettings
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.contract.AppVisibilityStateChangeListener
import io.heap.core.api.contract.HeapApi
import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.plugin.SourceManager
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.api.plugin.util.ContentsquareExternalIntegrationProvider
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.api.visibility.AppVisibilityManager.AppVisibilityState
import io.heap.core.api.visibility.CurrentActivityTracker
import io.heap.core.common.contract.DataStorePruneService
import io.heap.core.common.contract.DataStoreSdkOperations
import io.heap.core.common.contract.DataStoreUploaderOperations
import io.heap.core.common.contract.DataUploaderService
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.contract.StateStoreService
import io.heap.core.common.contract.UploadCoordinatorService
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.JobRunnerService
import io.heap.core.common.util.addMillisTo
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.sanitizeProperties
import io.heap.core.common.util.toValueMap
import io.heap.core.contentsquare.HeapGoldenTriplet
import io.heap.core.entitlement.contract.EntitlementService
import io.heap.core.entitlement.model.Entitlement
import io.heap.core.logs.HeapLogger
import io.heap.core.logs.HeapLogger.debug
import io.heap.core.logs.HeapLogger.trace
import io.heap.core.state.StateManager
import io.heap.core.state.model.State
import io.heap.core.state.model.UpdateResults
import io.heap.core.transform.TransformPipeline
import io.heap.core.transform.TransformableEvent
import io.heap.core.web.WebViewIntegrationHandler
import io.heap.core.web.contract.SessionExtender
import io.heap.core.web.contract.WebViewSettingsHandler

import java.util.Date
import java.util.concurrent.locks.ReentrantLock

import kotlinx.coroutines.runBlocking

/**
 * Ties together state, storage, upload and source plugins behind HeapApi, and exposes session
 * extension to web views through WebViewSettingsHandler. sourceCallbacksExecutor carries every
 * queued notification and action built here. persistenceExecutor is handed to user-property
 * insertion and to interaction events. Both executors default to new JobRunnerService instances
 * unless the caller supplies shared ones.
 */
internal class HeapApiImpl(
    stateStoreServiceProvider: StateStoreService.Provider,
    dataStorePruneServiceProvider: DataStorePruneService.Provider,
    dataStoreSdkOperationsProvider: DataStoreSdkOperations.Provider,
    dataStoreUploaderOperationsProvider: DataStoreUploaderOperations.Provider,
    infoBuilderProvider: InfoBuilder.Provider,
    private val dataUploaderServiceProvider: DataUploaderService.Provider,
    uploadCoordinatorServiceProvider: UploadCoordinatorService.Provider,
    private val syncTransformPipeline: TransformPipeline,
    internal val asyncTransformPipeline: TransformPipeline,
    internal val contentsquareExternalIntegrationProvider: ContentsquareExternalIntegrationProvider,
    private val sourceCallbacksExecutor: JobRunnerService = JobRunnerService(),
    internal val persistenceExecutor: JobRunnerService = JobRunnerService(),
    entitlementServiceProvider: EntitlementService.Provider
) : HeapApi, WebViewSettingsHandler {

    /**
     * Each service below is built by its provider-backed initializer on first access, not at
     * construction, so creating HeapApiImpl does no storage or I/O work by itself.
     */
    private val stateStoreService: StateStoreService by lazy(StateStoreServiceInitializer(stateStoreServiceProvider))

    internal val dataStorePruneService: DataStorePruneService by lazy(
        DataStorePruneServiceGetter(dataStorePruneServiceProvider)
    )

    internal val dataStoreSdkOperations: DataStoreSdkOperations by lazy(
        DataStoreSdkOperationsGetter(dataStoreSdkOperationsProvider)
    )

    private val dataStoreUploaderOperations: DataStoreUploaderOperations by lazy(
        DataStoreUploaderOperationsGetter(dataStoreUploaderOperationsProvider)
    )

    internal val infoBuilder: InfoBuilder by lazy(InfoBuilderInitializer(infoBuilderProvider))

    internal val uploadCoordinatorService: UploadCoordinatorService by lazy(
        UploadCoordinatorServiceLookup(uploadCoordinatorServiceProvider)
    )

    private val entitlementService: EntitlementService by lazy(
        EntitlementServiceGetter(entitlementServiceProvider)
    )

    /**
     * Touching stateManager for the first time also forces stateStoreService and infoBuilder to
     * initialize, because both are passed to its constructor.
     */
    internal val stateManager: StateManager by lazy {
        StateManager(stateStoreService, infoBuilder)
    }

    /**
     * Shares sourceCallbacksExecutor with this class, so source and bridge callbacks from the
     * manager and from the actions queued here run on the same executor.
     */
    internal val sourceManager: SourceManager by lazy {
        SourceManager(sourceCallbacksExecutor)
    }

    /**
     * Lets web-view code extend a session without a timestamp. The call lands in
     * extendSpecificSession, whose timestamp defaults to the current time.
     */
    override val sessionExtender = object : SessionExtender {
        override fun extendSpecificSession(
            sessionId: String,
            preferredExpirationDate: Date
        ) = this@HeapApiImpl.extendSpecificSession(sessionId, preferredExpirationDate)
    }

    /**
     * The timestamp and the copies of the sources and bridges are taken on the calling thread
     * before queuing. A source added or removed afterwards does not change who is notified of this
     * transition.
     */
    internal val appVisibilityStateChangeListener: AppVisibilityStateChangeListener = object : AppVisibilityStateChangeListener {
        override fun onAppVisibilityStateChange(state: AppVisibilityState) {
            val timestamp = Date()
            val currentSources = sourceManager.currentSources.values.toList()
            val currentBridges = sourceManager.currentRuntimeBridges.toSet()
            when (state) {
                AppVisibilityState.VISIBILITY_STATE_APP_FOREGROUND ->
                    sourceCallbacksExecutor.execute {
                        ForegroundNotifier(
                            currentSources,
                            currentBridges,
                            timestamp
                        )()
                    }
                AppVisibilityState.VISIBILITY_STATE_APP_BACKGROUND ->
                    sourceCallbacksExecutor.execute {
                        BackgroundNotifier(
                            currentSources,
                            currentBridges,
                            timestamp
                        )()
                    }
                else -> {
                    // Any visibility value other than foreground or background only produces a
                    // trace message; no notifier is queued.
                    trace("SDK encountered an unknown app state.")
                }
            }
        }
    }

    /**
     * Copies the current sources and bridges and stamps the time before queuing
     * OnActivityUpdatedAction, so later registry changes do not affect this notification.
     */
    internal val currentActivityTrackerListener: CurrentActivityTracker.Listener = object : CurrentActivityTracker.Listener {
        override fun onActivityUpdated(activity: ActivityInfo) {
            val currentSources = sourceManager.currentSources.values.toList()
            val currentBridges = sourceManager.currentRuntimeBridges.toSet()
            val timestamp = Date()
            sourceCallbacksExecutor.execute {
                OnActivityUpdatedAction(
                    currentSources,
                    currentBridges,
                    activity,
                    timestamp
                )()
            }
        }
    }

    /**
     * Options are checked against entitlements before the lock is taken, because sanitizeOptions
     * queries the entitlement service. The lock block returns the update results, and
     * attemptUploaderStart then runs after the lock is released.
     */
    override fun startRecording(envId: String, options: Options, timestamp: Date) {
        val sanitizedOptions = sanitizeOptions(envId, options)

        fairLock {
            val updateResults = stateManager.start(envId, sanitizedOptions, timestamp)
            // recordingStarted is only true for the call that actually moved the state to started,
            // so a repeated start does not fetch IDs again.
            if (updateResults.outcomes.recordingStarted) {
                // Device IDs are fetched only when this call moved recording into the started
                // state.
                sourceCallbacksExecutor.execute { StartRecordingIdFetch(sanitizedOptions, this)() }
            }
            // When the outcomes do not create an event, change handling is still queued, but with
            // no transformable event attached.
            if (updateResults.outcomes.willTriggerEventCreation()) {
                doSyncTransformAndHandleChanges(updateResults, timestamp)
            } else {
                handleChanges(updateResults, timestamp, null)
            }
            updateResults
        }.let(::attemptUploaderStart)

        // Listeners are added after the state update and are removed again by stopRecording.
        AppVisibilityManager.addAppVisibilityStateChangeListener(appVisibilityStateChangeListener)
        CurrentActivityTracker.addListener(currentActivityTrackerListener)
    }

    /**
     * The stop is handled with the current time. The visibility and activity listeners are removed
     * only after the change handling has been queued under the lock.
     */
    override fun stopRecording(deleteUser: Boolean) {
        fairLock {
            val updateResults = stateManager.stop(deleteUser)
            handleChanges(updateResults, Date(), null)
        }
        AppVisibilityManager.removeAppVisibilityStateChangeListener(appVisibilityStateChangeListener)
        CurrentActivityTracker.removeListener(currentActivityTrackerListener)
    }

    /**
     * Fair mode hands the lock to the longest-waiting thread, so calls from several threads are
     * applied in roughly arrival order. Reentrancy lets a locked block call other helpers that
     * lock again on the same thread.
     */
    private val fairLock = ReentrantLock(true)

    /**
     * Runs block while holding fairLock and returns its value. The finally clause releases the
     * lock even if block throws, and a return@fairLock inside block only leaves block.
     */
    private fun <T> fairLock(block: () -> T): T {
        fairLock.lock()
        try {
            return block()
        } finally {
            fairLock.unlock()
        }
    }

    /**
     * Tracking takes two separate locked sections. The first updates state through
     * UpdateResultsAction and stops the call if that action returns null. The pageview is then
     * resolved with runBlocking outside the lock. The second section runs the sync transform and
     * queues the event.
     */
    override fun track(
        event: String,
        properties: Map<String, Any?>,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?
    ) {
        // Properties are sanitized on the calling thread, before any lock is taken.
        val sanitizedProperties = properties.sanitizeProperties()
        val updateResults = fairLock { UpdateResultsAction(event, this, timestamp)() } ?: return
        // The environment and session are read from the first update's results, so the event keeps
        // the session that was active when it was tracked.
        val environment = updateResults.current.environment
        val session = environment.activeSession
        val sourceLibraryInfo = sourceInfo?.toLibraryInfo()
        val resolvedPageviewInfo = runBlocking {
            ResolvePageviewInfoAction(
                updateResults,
                this@HeapApiImpl,
                pageview,
                sourceInfo,
                timestamp
            )(this)
        }

        // The transform, the change handling and the queuing of TrackEventAction all happen under
        // one lock hold. handleChanges queues its task before TrackEventAction is queued.
        fairLock {
            val transformableEvent = doSyncTransformAndHandleChanges(updateResults, timestamp)

            sourceCallbacksExecutor.execute {
                TrackEventAction(
                    this,
                    environment,
                    timestamp,
                    sourceLibraryInfo,
                    resolvedPageviewInfo,
                    event,
                    sanitizedProperties,
                    session,
                    transformableEvent
                )()
            }
        }
    }

    /**
     * Same pattern as the other state calls: update state, then either transform and handle
     * changes or just handle changes, depending on whether the outcome creates an event.
     */
    override fun identify(identity: String, timestamp: Date) {
        fairLock {
            val updateResults = stateManager.identify(identity, timestamp)
            if (updateResults.outcomes.willTriggerEventCreation()) {
                doSyncTransformAndHandleChanges(updateResults, timestamp)
            } else {
                handleChanges(updateResults, timestamp, null)
            }
        }
    }

    override fun resetIdentity(timestamp: Date) {
        fairLock {
            val updateResults = stateManager.resetIdentity(timestamp)
            if (updateResults.outcomes.willTriggerEventCreation()) {
                doSyncTransformAndHandleChanges(updateResults, timestamp)
            } else {
                handleChanges(updateResults, timestamp, null)
            }
        }
    }

    /**
     * Does nothing but log while the state is EMPTY. Otherwise it snapshots the current state
     * under the lock and inserts the sanitized properties later, through a task on
     * sourceCallbacksExecutor that hands the insertion to persistenceExecutor.
     */
    override fun addUserProperties(properties: Map<String, Any?>) = fairLock {
        if (stateManager.currentState() == State.EMPTY) {
            debug("No current environment loaded. User properties will not be added.")
            return@fairLock
        }

        val sanitizedProperties = properties.sanitizeProperties()
        val currentState = stateManager.currentState()
        sourceCallbacksExecutor.execute { persistenceExecutor.execute(UserPropertyInsertion(sanitizedProperties, this, currentState)) }
    }

    /**
     * Event properties live in the StateManager, so they are sanitized and stored under the lock
     * with no events or callbacks queued.
     */
    override fun addEventProperties(properties: Map<String, Any?>) {
        fairLock {
            stateManager.addEventProperties(properties.sanitizeProperties())
        }
    }

    override fun removeEventProperty(name: String) {
        fairLock {
            stateManager.removeEventProperty(name)
        }
    }

    override fun clearEventProperties() {
        fairLock {
            stateManager.clearEventProperties()
        }
    }

    /**
     * The three getters read the current environment under the lock and turn an empty string into
     * null. For example, before any start, an empty envId is reported as null.
     */
    override val environmentId: String? get() = fairLock {
        stateManager.currentState().environment.envId.ifEmpty { null }
    }

    override val userId: String? get() = fairLock {
        stateManager.currentState().environment.userId.ifEmpty { null }
    }

    override val identity: String? get() = fairLock {
        stateManager.currentState().environment.identity.ifEmpty { null }
    }

    /**
     * Does not renew an expired session. If the stored expiration in milliseconds is before
     * timestamp.time, it returns null; for example, an expiration of 1000 with a timestamp of 1001
     * yields null.
     */
    override fun getSessionId(timestamp: Date): String? = fairLock {
        if (stateManager.currentState().environment.sessionExpirationDate < timestamp.time) {
            debug("Heap.getSessionId was called after the session expired and will return null. To get a valid session in this scenario, use fetchSessionId instead.")
            return@fairLock null
        }
        stateManager.currentState().environment.activeSession.id.ifEmpty { null }
    }

    /**
     * Unlike getSessionId, this goes through fetchSession, which may renew an expired session
     * first. An empty session id still maps to null.
     */
    override fun fetchSessionId(timestamp: Date): String? = fetchSession(timestamp).environment.activeSession.id.ifEmpty { null }

    /**
     * Renews an expired session without the flag passed as true elsewhere. A transform and change
     * handling are done only when the renewal creates an event; otherwise no change handling is
     * queued at all.
     */
    private fun fetchSession(timestamp: Date): State = fairLock {
        val updateResults = stateManager.renewExpiredSession(false, timestamp)
        if (updateResults.outcomes.willTriggerEventCreation()) {
            doSyncTransformAndHandleChanges(updateResults, timestamp)
        }
        updateResults.current
    }

    /**
     * Reads envId without taking the lock, then checks the session-extension entitlement. Without
     * that entitlement, the call only logs and returns.
     */
    override fun extendCurrentSession(duration: Long) {
        val envId = stateManager.currentState().environment.envId
        if (!entitlementService.hasEntitlement(
                envId,
                Entitlement.SESSION_EXTENSION_API
            )
        ) {
            HeapLogger.info(
                "extendCurrentSession API requires an entitlement. " +
                    "Please reach out to the support team if you require access to this API."
            )
            return
        }

        // A null session id, whether not yet started or already expired, means nothing is
        // extended. Otherwise the new expiration is now plus duration, applied through
        // extendSpecificSession.
        val sessionId = getSessionId()
        if (sessionId != null) {
            extendSpecificSession(sessionId, Date().addMillisTo(duration))
        } else {
            debug("Session has not yet started. Ignoring call to extendCurrentSession.")
        }
    }

    /**
     * Applies the overridden options held by the StateManager and queues change handling without
     * an event. The options now in effect are then logged.
     */
    override fun applyMaskTextOptions(timestamp: Date) = fairLock {
        val updateResults = stateManager.applyOverriddenOptions()
        handleChanges(updateResults, timestamp, null)
        debug("Heap is now recording with the following options: ${updateResults.current.options}.")
    }

    /**
     * Pause and optOut only queue change handling with no event. Resume and optIn always run the
     * sync transform, whatever the outcomes.
     */
    override fun pause(timestamp: Date) = fairLock {
        val updateResults = stateManager.pause()
        handleChanges(updateResults, timestamp, null)
    }

    override fun resume(timestamp: Date) {
        fairLock {
            val updateResults = stateManager.resume(timestamp)
            doSyncTransformAndHandleChanges(updateResults, timestamp)
        }
    }

    /**
     * optIn may start recording, so its results go to attemptUploaderStart after the lock is
     * released.
     */
    override fun optIn(timestamp: Date) = fairLock {
        val updateResults = stateManager.optIn(timestamp)
        doSyncTransformAndHandleChanges(updateResults, timestamp)
        updateResults
    }.let(::attemptUploaderStart)

    override fun optOut(timestamp: Date) = fairLock {
        val updateResults = stateManager.optOut()
        handleChanges(updateResults, timestamp, null)
    }

    /**
     * Unlike the other start overload, this one gets no new options. It reuses the client-provided
     * options already stored in the state, which skips sanitizeOptions.
     */
    override fun startRecording(optedIn: Boolean, timestamp: Date) {
        fairLock {
            val updateResults = stateManager.start(optedIn, timestamp)
            val sanitizedOptions = updateResults.current.clientProvidedOptions

            if (updateResults.outcomes.recordingStarted) {
                sourceCallbacksExecutor.execute { StartRecordingIdFetch(sanitizedOptions, this)() }
            }

            if (updateResults.outcomes.willTriggerEventCreation()) {
                doSyncTransformAndHandleChanges(updateResults, timestamp)
            } else {
                handleChanges(updateResults, timestamp, null)
            }
            updateResults
        }.let(::attemptUploaderStart)

        AppVisibilityManager.addAppVisibilityStateChangeListener(appVisibilityStateChangeListener)
        CurrentActivityTracker.addListener(currentActivityTrackerListener)
    }

    /**
     * Here sanitizeOptions runs inside the lock, and a sync transform is always done. The uploader
     * check follows once the lock is released.
     */
    override fun applyOptions(environmentId: String, options: Options, timestamp: Date) {
        val updateResults = fairLock {
            val sanitizedOptions = sanitizeOptions(environmentId, options)
            val updateResults = stateManager.applyOptions(environmentId, sanitizedOptions, timestamp)
            doSyncTransformAndHandleChanges(updateResults, timestamp)
            updateResults
        }
        attemptUploaderStart(updateResults)
    }

    /**
     * Only acts when this update started recording. uploadInterval is scaled by 1000 before it is
     * handed to the coordinator, so a value of 15 becomes 15000. The uploader service is built for
     * the options' baseUri.
     */
    private fun attemptUploaderStart(results: UpdateResults) {
        if (results.outcomes.recordingStarted) {
            val sanitizedOptions = results.current.clientProvidedOptions
            uploadCoordinatorService.uploadInterval = (sanitizedOptions.uploadInterval * 1000L).toLong()
            uploadCoordinatorService.startUploading(
                results.current.environment.envId,
                dataUploaderServiceProvider.getDataUploaderService(infoBuilder, sanitizedOptions.baseUri),
                dataStoreUploaderOperations,
                stateManager
            )
        }
    }

    /**
     * Both entitlements are checked on every call. Each option that differs from its default
     * without the matching entitlement is reset and logged. For example, a pruningLookBackWindow
     * of 10 without the entitlement becomes 6.
     */
    private fun sanitizeOptions(environmentId: String, options: Options): Options {
        val pruningOptionAllowed = entitlementService.hasEntitlement(
            environmentId,
            Entitlement.PRUNING_WINDOW_OPTION
        )
        val initialSessionMetadataAllowed = entitlementService.hasEntitlement(
            environmentId,
            Entitlement.INITIAL_METADATA_OPTION
        )

        var sanitizedOptions = options
        // Restore pruningLookBackWindow and initialSessionMetadata to their defaults when not entitled
        if (sanitizedOptions.pruningLookBackWindow != 6 && !pruningOptionAllowed) {
            sanitizedOptions = sanitizedOptions.copy(pruningLookBackWindow = 6)
            HeapLogger.info(
                "The pruningLookBackWindow option requires an entitlement. " +
                    "Please reach out to the support team if you require access to this option."
            )
        }
        // The initialSessionMetadata check runs on the options that may already have been reset
        // above, so both resets can apply in one call.
        if (sanitizedOptions.initialSessionMetadata != Options.DEFAULT_INITIAL_SESSION_METADATA && !initialSessionMetadataAllowed) {
            sanitizedOptions = sanitizedOptions.copy(initialSessionMetadata = Options.DEFAULT_INITIAL_SESSION_METADATA)
            HeapLogger.info(
                "The initialSessionMetadata option requires and entitlement. " +
                    "Please reach out to the support team if you require access to this option."
            )
        }

        return sanitizedOptions
    }

    /**
     * Public entry used by sessionExtender and extendCurrentSession. The StateManager decides
     * whether the given session is extended, and the rest of the method only reports what happened
     * in the trace log.
     */
    fun extendSpecificSession(
        sessionId: String,
        preferredExpirationDate: Date,
        timestamp: Date = Date()
    ) = fairLock {
        val updateResults =
            stateManager.extendSpecificSession(sessionId, preferredExpirationDate, timestamp)
        if (updateResults.outcomes.willTriggerEventCreation()) {
            doSyncTransformAndHandleChanges(updateResults, timestamp)
        } else {
            handleChanges(updateResults, timestamp, null)
        }

        // Nothing is logged when the state is EMPTY. Otherwise it compares the resulting active
        // session with the requested one to tell an extension from an ignored id.
        if (updateResults.current != State.EMPTY) {
            val environment = updateResults.current.environment
            val finalSessionId = environment.activeSession.id

            if (finalSessionId == sessionId) {
                val expirationDate = Date(environment.sessionExpirationDate)
                // The remaining time is converted from milliseconds to minutes as a fraction. An
                // expiration 1,800,000 ms after timestamp prints 30.0.
                val minutes = (environment.sessionExpirationDate - timestamp.time) / 60000.0

                trace(
                    "extendSession: Session $sessionId extended to $expirationDate, $minutes minutes from now."
                )
            } else {
                trace(
                    "extendSession: Session $sessionId was not extended because the id did not match current session $finalSessionId."
                )
            }
        }
    }

    /**
     * Source and bridge registration does not take fairLock. It passes a snapshot of the current
     * state, so the new or removed member can be brought up to date with it.
     */
    override fun addSource(source: Source, isDefault: Boolean, timestamp: Date) {
        sourceManager.addSource(source, isDefault, timestamp, stateManager.currentState())
    }

    override fun removeSource(name: String) {
        sourceManager.removeSource(name, stateManager.currentState())
    }

    override fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date) {
        sourceManager.addRuntimeBridge(bridge, timestamp, stateManager.currentState())
    }

    override fun removeRuntimeBridge(bridge: RuntimeBridge) {
        sourceManager.removeRuntimeBridge(bridge, stateManager.currentState())
    }

    /**
     * Returns null when the StateManager reports that no source pageview was tracked, for example
     * when TrackPageviewUpdateResults declines the call. Otherwise the Pageview is built from the
     * session and the last pageview info of that same update.
     */
    override fun trackPageview(
        properties: PageviewProperties,
        timestamp: Date,
        sourceLibrary: SourceInfo?,
        bridge: RuntimeBridge?,
        userInfo: Any?
    ): Pageview? {
        // Update the state manager synchronously before building the pageview.
        val updateResults = fairLock { TrackPageviewUpdateResults(this, properties, sourceLibrary, timestamp)() }

        if (!updateResults.outcomes.sourcePageviewTracked) {
            return null
        }

        val sessionInfo = updateResults.current.environment.activeSession

        val pageview = Pageview(
            sessionInfo,
            updateResults.current.lastPageviewInfo,
            sourceLibrary?.toLibraryInfo(),
            bridge,
            properties,
            userInfo
        )

        debug("Tracked pageview from ${sourceLibrary?.name ?: "source"}.")
        trace("Pageview = $pageview")

        return pageview
    }

    /**
     * Builds an interaction event that is not yet committed, or returns null before recording
     * starts. The caller fills in the interaction details and commits it later. The session is
     * renewed under the lock before the message is built.
     */
    override fun uncommittedInteractionEvent(
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?
    ): InteractionEvent? {
        // Renew the session synchronously so the interaction event is logged with the correct session.
        var transformableEvent: TransformableEvent? = null
        // The transformed event is carried out of the lock through transformableEvent because the
        // lock block itself returns the update results.
        val updateResults = fairLock {
            val currentState = stateManager.currentState()
            if (currentState == State.EMPTY) {
                sourceInfo?.let {
                    debug("Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded. It is possible that the {${it.name}} library was not properly configured.")
                } ?: debug("Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded.")
                return@fairLock null
            }
            // The renewal runs with the flag set to true, and the transform receives sourceInfo so
            // the change handling can report which library caused the event.
            val renewedUpdateResult = stateManager.renewExpiredSession(true, timestamp)
            transformableEvent = doSyncTransformAndHandleChanges(renewedUpdateResult, timestamp, sourceInfo)
            renewedUpdateResult
        } ?: return null

        val currentState = updateResults.current
        val environment = currentState.environment
        val currentSessionInfo = environment.activeSession
        val sourceLibraryInfo = sourceInfo?.toLibraryInfo()

        // The message uses the renewed environment and session. identity is set only when the
        // environment has one. The event field is an empty, partially built Event that the
        // InteractionEvent fills in later.
        val messageBuilder = TrackProtos.Message.newBuilder().apply {
            id = IdGenerator.randomID()
            envId = environment.envId
            userId = environment.userId
            if (environment.hasIdentity()) identity = environment.identity
            time = Timestamp.newBuilder().buildTimeFromDate(timestamp)
            baseLibrary = infoBuilder.baseLibraryInfo
            application = infoBuilder.applicationInfo
            device = infoBuilder.deviceInfo
            sourceLibraryInfo?.let { this.sourceLibrary = it }
            sessionInfo = currentSessionInfo
            putAllProperties(environment.propertiesMap.toValueMap())
            event = TrackProtos.Event.newBuilder().buildPartial()
        }

        val interactionEvent = InteractionEvent(
            messageBuilder,
            dataStoreSdkOperations,
            sourceCallbacksExecutor,
            persistenceExecutor,
            transformableEvent ?: return null
        )
        // The visibility is read when the event is created, not when it is committed.
        interactionEvent.setAppVisibilityState(AppVisibilityManager.appVisibilityState.appVisibility)

        // Pageview attribution is resolved with runBlocking after the lock is released, so waiting
        // here does not block other SDK calls.
        runBlocking { attachPageviewInfo(interactionEvent, currentState, pageview, sourceInfo, timestamp) }

        return interactionEvent
    }

    /**
     * Commits the interaction on sourceCallbacksExecutor after copying the given fields onto the
     * uncommitted event. It does nothing when uncommittedInteractionEvent returns null. Source
     * properties are sanitized before they are stored.
     */
    override fun trackInteraction(
        interactionType: InteractionType?,
        interactionCustomType: String?,
        nodes: List<NodeInfo>,
        callbackName: String?,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>?,
        sourceProperties: Map<String, Any?>
    ) {
        val interactionEvent = uncommittedInteractionEvent(timestamp, sourceInfo, pageview) ?: return
        interactionEvent.interactionType = interactionType
        interactionEvent.interactionCustomType = interactionCustomType
        interactionEvent.nodes = nodes
        interactionEvent.callbackName = callbackName
        interactionEvent.activeContexts = activeContexts
        interactionEvent.sourceProperties = sourceProperties.sanitizeProperties()

        sourceCallbacksExecutor.execute {
            InteractionCommitAction(interactionEvent)()
        }
    }

    /**
     * Ignored before start, and also when both component lists are empty, in which case no session
     * is renewed. Otherwise it follows the track pattern: renew under the lock, resolve the
     * pageview outside it, then transform and queue the action under the lock again.
     */
    override fun trackComponentTransition(
        invisibleToVisibleComponents: List<NodeInfo>,
        visibleToInvisibleComponents: List<NodeInfo>,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>?
    ) {
        // Update the state manager synchronously to renew the session, ensuring that the visible
        // and invisible components are logged with the correct session.
        val updateResults = fairLock {
            val currentState = stateManager.currentState()
            if (currentState == State.EMPTY) {
                debug("Heap.trackComponentTransition was called before Heap.startRecording and the component transition event will not be recorded.")
                return@fairLock null
            }

            if (invisibleToVisibleComponents.isEmpty() && visibleToInvisibleComponents.isEmpty()) {
                debug("Invisible-to-visible and visible-to-invisible component lists are both empty. Ignoring call to Heap.trackComponentTransition.")
                return@fairLock null
            }

            stateManager.renewExpiredSession(true, timestamp)
        } ?: return

        val environment = updateResults.current.environment
        val session = environment.activeSession
        val sourceLibraryInfo = sourceInfo?.toLibraryInfo()

        val resolvedPageviewInfo = runBlocking { resolveComponentTransitionPageviewInfo(updateResults, this@HeapApiImpl, pageview, sourceInfo, timestamp) }

        fairLock {
            val event = doSyncTransformAndHandleChanges(updateResults, timestamp)

            sourceCallbacksExecutor.execute {
                ComponentTransitionTrackAction(
                    this,
                    environment,
                    timestamp,
                    sourceLibraryInfo,
                    activeContexts,
                    resolvedPageviewInfo,
                    invisibleToVisibleComponents,
                    visibleToInvisibleComponents,
                    session,
                    event
                )()
            }
        }
    }

    /**
     * The app visibility and the active unattributed pageview are captured from the renewed
     * environment between the two locked sections. They are then passed unchanged to the queued
     * NotificationInteractionTrackAction.
     */
    override fun trackNotificationInteraction(
        properties: NotificationInteractionProperties,
        timestamp: Date,
        sourceInfo: SourceInfo?
    ) {
        // Synchronously update the current session before event tracking to ensure that the event
        // is tied to the correct session.
        val updateResults = fairLock {
            val currentState = stateManager.currentState()
            if (currentState == State.EMPTY) {
                debug("Heap.trackNotificationInteraction was called before Heap.startRecording and the notification interaction event will not be recorded.")
                return@fairLock null
            }

            stateManager.renewExpiredSession(true, timestamp)
        } ?: return

        val environment = updateResults.current.environment
        val session = environment.activeSession
        val sourceLibraryInfo = sourceInfo?.toLibraryInfo()
        val appVisibilityState = AppVisibilityManager.appVisibilityState.appVisibility
        val unattributedPageviewInfo = environment.activeUnattributedPageview

        fairLock {
            val event = doSyncTransformAndHandleChanges(updateResults, timestamp)

            sourceCallbacksExecutor.execute {
                NotificationInteractionTrackAction(
                    this,
                    environment,
                    timestamp,
                    sourceLibraryInfo,
                    unattributedPageviewInfo,
                    appVisibilityState,
                    properties,
                    session,
                    event
                )()
            }
        }
    }

    /**
     * Uses fetchSession so that an expired session is renewed before the web-view settings are
     * built from the environment.
     */
    override fun addHeapJsSettings(
        heapJsSettings: HeapJsSettings,
        timestamp: Date
    ) {
        val environment = fetchSession(timestamp).environment
        WebViewIntegrationHandler.addHeapJsSettings(heapJsSettings, environment, timestamp)
    }

    /**
     * Builds the TransformableEvent from the updated env, user and session ids and runs the sync
     * pipeline on the calling thread. Callers hold the lock, so the transform is finished before
     * change handling is queued. The event is returned so that later queued actions can carry it.
     */
    internal fun doSyncTransformAndHandleChanges(
        updateResults: UpdateResults,
        timestamp: Date,
        sourceLibrary: SourceInfo? = null
    ): TransformableEvent {
        val environment = updateResults.current.environment
        val transformableEvent = TransformableEvent(
            environment.envId,
            environment.userId,
            environment.activeSession.id,
            timestamp
        )

        syncTransformPipeline.runTransforms(transformableEvent)

        handleChanges(updateResults, timestamp, transformableEvent, sourceLibrary)

        return transformableEvent
    }

    /**
     * Copies the source map and bridge list on the calling thread, so the queued handling sees the
     * registry as it was at this update.
     */
    internal fun handleChanges(
        updateResults: UpdateResults,
        timestamp: Date,
        transformableEvent: TransformableEvent?,
        sourceLibrary: SourceInfo? = null
    ) {
        val currentSources = sourceManager.currentSources.toMap()
        val currentRuntimeBridges = sourceManager.currentRuntimeBridges.toList()

        handleChanges(
            updateResults,
            timestamp,
            currentSources,
            currentRuntimeBridges,
            transformableEvent,
            sourceLibrary
        )
    }

    /**
     * Renews or creates a session under the lock and returns the env, user and session ids, or
     * null while the state is EMPTY.
     */
    override fun extendOrCreateSession(timestamp: Date): HeapGoldenTriplet? {
        val updateResults = fairLock {
            val results = stateManager.renewExpiredSession(true, timestamp, true)
            if (results.outcomes.willTriggerEventCreation()) {
                doSyncTransformAndHandleChanges(results, timestamp)
            } else {
                handleChanges(results, timestamp, null)
            }
            results
        }

        val current = updateResults.current
        return if (current != State.EMPTY) {
            HeapGoldenTriplet(
                current.environment.envId,
                current.environment.userId,
                current.environment.activeSession.id
            )
        } else {
            null
        }
    }

    /**
     * The activity and foreground defaults are evaluated when this method is called, not when the
     * queued task runs, so HandleChangesAction reports the app state at the time of the update.
     */
    internal fun handleChanges(
        updateResults: UpdateResults,
        timestamp: Date,
        currentSources: Map<String, Source>,
        currentRuntimeBridges: List<RuntimeBridge>,
        transformableEvent: TransformableEvent?,
        sourceLibrary: SourceInfo? = null,
        currentActivity: ActivityInfo? = CurrentActivityTracker.activity,
        isInForeground: Boolean = AppVisibilityManager.isInForeground()
    ) {
        sourceCallbacksExecutor.execute {
            HandleChangesAction(
                updateResults,
                transformableEvent,
                currentSources,
                currentRuntimeBridges,
                this,
                timestamp,
                isInForeground,
                currentActivity,
                sourceLibrary
            )()
        }
    }
}
