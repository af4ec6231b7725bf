package io.heap.core

import android.app.Application
import android.content.Context
import android.webkit.WebView
import io.heap.core.api.HeapApiImpl
import io.heap.core.api.contract.HeapApi
import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.api.plugin.util.ContentsquareExternalIntegrationProvider
import io.heap.core.api.plugin.util.SourceHolder
import io.heap.core.api.visibility.HeapActivityLifecycleCallbacks
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.FaultInjector
import io.heap.core.common.util.ContextInfoBuilder
import io.heap.core.contentsquare.HeapGoldenTriplet
import io.heap.core.contentsquare.contract.ContentsquareExternalIntegration
import io.heap.core.contentsquare.contract.ContentsquareMethods
import io.heap.core.contentsquare.contract.SessionTimeoutProvider
import io.heap.core.data.DataStoreService
import io.heap.core.entitlement.LocalEntitlementService
import io.heap.core.logs.HeapLogger
import io.heap.core.logs.LogChannel
import io.heap.core.logs.LogLevel
import io.heap.core.state.StateManager
import io.heap.core.state.store.FileStateStoreService
import io.heap.core.telemetry.TelemetrySource
import io.heap.core.transform.TransformPipeline
import io.heap.core.transform.contract.Transformer
import io.heap.core.upload.coordinator.BatchUploadCoordinatorService
import io.heap.core.upload.uploader.BatchDataUploaderService
import io.heap.core.web.WebViewIntegrationHandler
import io.heap.core.web.contract.WebViewSettingsHandler
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Public entry point of the Heap SDK. Every public call is guarded so that failures make the SDK bail
 * instead of crashing the host app.
 */
object Heap {

    /**
     * Returns the Heap API if it has been initialized, otherwise null.
     */
    internal fun getHeapApi(): HeapApi? =
        if (hasInitializedHeapApi.get()) {
            // The flag is set only after heapApi has been assigned, so a true reading means the
            // lateinit property can be read without throwing. Any other path that reads heapApi
            // must check the flag first, as the public methods below do.
            heapApi
        } else {
            null
        }

    private val sourceHolder = SourceHolder()
    private val hasInitializedHeapApi = AtomicBoolean(false)
    private val heapApiInitializationLock = Any()
    /**
     * Both pipelines exist before the API and are handed to its constructor. A transformer added
     * before startRecording therefore lands in the same pipeline the API later uses.
     */
    private val asyncTransformPipeline = TransformPipeline()
    private val syncTransformPipeline = TransformPipeline()
    /**
     * The provider object lives before and after initialization. registerContentsquareIntegration
     * can therefore be called before startRecording, and the API reads the provider's current
     * integration.
     */
    private val contentsquareExternalIntegrationProvider = ContentsquareExternalIntegrationProvider()

    /**
     * Reading this before assignment throws UninitializedPropertyAccessException. It is assigned
     * only inside initAndSetUpHeapApi, under the lock.
     */
    private lateinit var heapApi: HeapApi

    private fun initAndSetUpHeapApi(context: Context) {
        // The flag is checked again under the lock so that two threads calling startRecording at
        // once build only one HeapApiImpl. The first caller's context wins, and a later context is
        // ignored.
        synchronized(heapApiInitializationLock) {
            if (!hasInitializedHeapApi.get()) {
                val fileStateStoreServiceProvider = FileStateStoreService.Provider(context)
                val infoBuilderProvider = ContextInfoBuilder.Provider(context)
                val dataStoreServiceProvider = DataStoreService.Provider(
                    context,
                    infoBuilderProvider,
                )

                // The same DataStoreService provider fills three constructor slots, so those three
                // roles share one store.
                this.heapApi = HeapApiImpl(
                    fileStateStoreServiceProvider,
                    dataStoreServiceProvider,
                    dataStoreServiceProvider,
                    dataStoreServiceProvider,
                    infoBuilderProvider,
                    BatchDataUploaderService.Provider(),
                    BatchUploadCoordinatorService.Provider(context),
                    syncTransformPipeline,
                    asyncTransformPipeline,
                    contentsquareExternalIntegrationProvider,
                    entitlementServiceProvider = LocalEntitlementService.Provider(),
                )

                // Registrations queued while uninitialized are replayed here. This runs before the
                // flag is set, so calls arriving meanwhile still take the queueing branch.
                sourceHolder.replayRegistrationActions(this.heapApi)

                (context.applicationContext as? Application)?.let { application ->
                    this.heapApi.addSource(TelemetrySource(application))
                    application.registerActivityLifecycleCallbacks(HeapActivityLifecycleCallbacks())
                }

                // This flag is set last, after the API is assigned, queued sources and bridges are
                // replayed, and telemetry is added. Until then every public call takes its
                // not-initialized branch, so none of them can reach a partly set-up API.
                hasInitializedHeapApi.set(true)
            }
        }
    }

    /**
     * Initializes the Heap API if needed and returns it.
     */
    internal fun getHeapApi(context: Context): HeapApi {
        // This initializes on demand without checking Bailer.hasBailed, so it can build the API
        // even after a bail. It never calls startRecording.
        initAndSetUpHeapApi(context)
        return heapApi
    }

    /**
     * Passing null clears the provider's integration, and no methods object is attached. The
     * session timeout provider is replaced only when the integration implements
     * SessionTimeoutProvider. Otherwise StateManager keeps whatever provider it already had.
     */
    internal fun registerContentsquareIntegration(contentsquareExternalIntegration: ContentsquareExternalIntegration?) {
        contentsquareExternalIntegrationProvider.contentsquareExternalIntegration = contentsquareExternalIntegration
        contentsquareExternalIntegration?.setContentsquareMethods(object : ContentsquareMethods {
            override fun extendOrCreateSession(timestamp: Date): HeapGoldenTriplet? =
                extendOrCreateSessionFromContentsquare(timestamp)
        })
        (contentsquareExternalIntegration as? SessionTimeoutProvider)?.let {
            // This is a static assignment, so the last registered provider applies to all session
            // timeout lookups.
            StateManager.sessionTimeoutProvider = it
        }
    }

    /**
     * This is the same guard pattern used by every public call. ThreadDeath is rethrown so thread
     * termination still works. Any other Throwable triggers a bail and returns null instead of
     * reaching the caller.
     */
    internal fun extendOrCreateSessionFromContentsquare(timestamp: Date): HeapGoldenTriplet? {
        try {
            return unsafeExtendOrCreateSessionFromContentsquare(timestamp)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
            return null
        }
    }

    private fun unsafeExtendOrCreateSessionFromContentsquare(timestamp: Date): HeapGoldenTriplet? {
        // The fault is injected inside the guarded call, before the bail check. An injected
        // failure therefore goes through the caller's catch and bails just as a real failure
        // would.
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return null
        }
        if (!hasInitializedHeapApi.get()) {
            return null
        }
        // Unlike the public getters, this returns null without logging when the API is not
        // initialized.
        return heapApi.extendOrCreateSession(timestamp);
    }

    /**
     * Call [startRecording] to start Heap.  You need to call this every time the app is initialized, before you call any other Heap APIs.
     *
     * @param envId The id of your Heap environment.
     * @param options If provided, these options overwrite the default the setting.
     */
    @JvmStatic
    @JvmOverloads
    fun startRecording(
        context: Context,
        envId: String,
        options: Options = Options(),
    ) {
        try {
            unsafeStartRecording(context, envId, options)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeStartRecording(
        context: Context,
        envId: String,
        options: Options,
    ) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        // The timestamp is taken before initialization, so time spent building services does not
        // delay it. The same instant is used for both startRecording and the WebView settings.
        val timestamp = Date()
        // Only startRecording and getHeapApi(context) create the API. Every other public call is
        // ignored or queued until one of them has run.
        initAndSetUpHeapApi(context)
        heapApi.startRecording(envId, options, timestamp)
        // The extender is read after startRecording so WebView sessions extend the session the API
        // now owns.
        WebViewIntegrationHandler.setSessionExtender(heapApi.sessionExtender)
        // A null handler is passed when the API does not implement WebViewSettingsHandler.
        // Settings queued through attachWebView before initialization are handed over at this
        // point.
        WebViewIntegrationHandler.applySettings(heapApi as? WebViewSettingsHandler, timestamp)
    }

    /**
     * Call [stopRecording] to stop recording. You might for example want to call this if the user opts out of being tracked.
     *
     * @param deleteUser If set to true, it forgets about the current user. Default value is false.
     */
    @JvmStatic
    @JvmOverloads
    fun stopRecording(deleteUser: Boolean = false) {
        try {
            unsafeStopRecording(deleteUser)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeStopRecording(deleteUser: Boolean) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            // Stopping before any start only logs at debug level. No state is created.
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.stopRecording.")
            return
        }

        heapApi.stopRecording(deleteUser)
    }

    /**
     * Tracks a custom event.
     *
     * @param event The name of the event.
     * @param properties Custom properties attached to the event.
     * @param timestamp The event's time. If omitted, the current time is used.
     * @param sourceInfo Custom source information. See [SourceInfo] for details.
     * @param pageview The pageview the event belongs to.
     */
    @JvmStatic
    @JvmOverloads
    fun track(
        event: String,
        properties: Map<String, Any?> = mapOf(),
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null,
    ) {
        try {
            unsafeTrack(event, properties, timestamp, sourceInfo, pageview)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeTrack(
        event: String,
        properties: Map<String, Any?>,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
    ) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.track.")
            return
        }

        heapApi.track(
            event,
            properties,
            timestamp,
            sourceInfo,
            pageview,
        )
    }

    /**
     * Creates a pageview.
     *
     * @param properties The pageview metadata.
     * @param timestamp The time this pageview should be attributed to. If omitted, the current time is used.
     * @param sourceInfo Augment this event with custom source information. See [SourceInfo] for details.
     * @param bridge A cross platform runtime bridge which calls into this method.
     * @param userInfo Additional information passed along with the pageview.
     *
     * @return The created pageview, or null if startRecording was never called or the SDK has bailed.
     */
    @JvmStatic
    @JvmOverloads
    fun trackPageview(
        properties: PageviewProperties,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        bridge: RuntimeBridge? = null,
        userInfo: Any? = null,
    ): Pageview? {
        try {
            return unsafeTrackPageview(properties, timestamp, sourceInfo, bridge, userInfo)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
            return null
        }
    }

    /**
     * Null is returned in three cases: after a bail, before initialization, or when the guarded
     * call throws. Callers cannot tell these cases apart.
     */
    private fun unsafeTrackPageview(
        properties: PageviewProperties,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        bridge: RuntimeBridge?,
        userInfo: Any?,
    ): Pageview? {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return null
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.trackPageview. Returning null.")
            return null
        }

        return heapApi.trackPageview(
            properties,
            timestamp,
            sourceInfo,
            bridge,
            userInfo,
        )
    }

    /**
     * Tie all events from this visitor to the given identity, which can be any string that identifies who the current user is in your system.
     *
     * @param identity the identity of the current user
     */
    @JvmStatic
    fun identify(identity: String) {
        try {
            unsafeIdentify(identity)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeIdentify(identity: String) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.identify.")
            return
        }

        heapApi.identify(identity)
    }

    /**
     * resetIdentity forgets the current identification.
     */
    @JvmStatic
    fun resetIdentity() {
        try {
            unsafeResetIdentity()
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeResetIdentity() {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.resetIdentity.")
            return
        }

        heapApi.resetIdentity()
    }

    /**
     * Attaches custom user properties to your user.
     *
     * @param properties the properties to attach
     */
    @JvmStatic
    fun addUserProperties(properties: Map<String, Any?>) {
        try {
            unsafeAddUserProperties(properties)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeAddUserProperties(properties: Map<String, Any?>) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.addUserProperties.")
            return
        }

        heapApi.addUserProperties(properties)
    }

    /**
     * Attaches custom event properties to all subsequent `track` events.
     *
     * @param properties the properties to attach
     */
    @JvmStatic
    fun addEventProperties(properties: Map<String, Any?>) {
        try {
            unsafeAddEventProperties(properties)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeAddEventProperties(properties: Map<String, Any?>) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.addEventProperties.")
            return
        }

        heapApi.addEventProperties(properties)
    }

    /**
     * This clears a property that was previously attached to all subsequent `track` events.
     *
     * @param name The property name to remove.
     */
    @JvmStatic
    fun removeEventProperty(name: String) {
        try {
            unsafeRemoveEventProperty(name)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeRemoveEventProperty(name: String) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.removeEventProperty.")
            return
        }

        heapApi.removeEventProperty(name)
    }

    /**
     * Clears all custom event properties. To remove individual properties, use removeEventProperty.
     */
    @JvmStatic
    fun clearEventProperties() {
        try {
            unsafeClearEventProperties()
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeClearEventProperties() {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.clearEventProperties.")
            return
        }

        heapApi.clearEventProperties()
    }

    /**
     * Returns the environment ID, or null if startRecording was never called.
     */
    @JvmStatic
    fun getEnvironmentId(): String? {
        try {
            return unsafeGetEnvironmentId()
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
            return null
        }
    }

    private fun unsafeGetEnvironmentId(): String? {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return null
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.getEnvId. Returning null.")
            return null
        }

        return heapApi.environmentId
    }

    /**
     * This is the internal user id we assign to your user. This API returns null until the current user has been assigned an id.
     */
    @JvmStatic
    fun getUserId(): String? {
        try {
            return unsafeGetUserId()
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
            return null
        }
    }

    private fun unsafeGetUserId(): String? {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return null
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.getUserId. Returning null.")
            return null
        }

        return heapApi.userId
    }

    /**
     * This is the identity of your user (the value that is passed into the `identify()` call). This API returns null until the current user has an identity.
     */
    @JvmStatic
    fun getIdentity(): String? {
        try {
            return unsafeGetIdentity()
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
            return null
        }
    }

    private fun unsafeGetIdentity(): String? {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return null
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.getIdentity. Returning null.")
            return null
        }

        return heapApi.identity
    }

    /**
     * This is the internal session id we assigned to your user.
     * If Heap has not fetched a session this API returns null.
     */
    @JvmStatic
    fun getSessionId(): String? {
        try {
            return unsafeGetSessionId()
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
            return null
        }
    }

    private fun unsafeGetSessionId(): String? {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return null
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.getSessionId. Returning null.")
            return null
        }

        // getSessionId reports the session the API already holds, while fetchSessionId below
        // delegates to fetchSessionId on the API. Both return null before initialization or after
        // a bail.
        return heapApi.getSessionId()
    }

    /**
     * Fetches the Heap sessionId
     */
    @JvmStatic
    fun fetchSessionId(): String? {
        try {
            return unsafeFetchSessionId()
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
            return null
        }
    }

    private fun unsafeFetchSessionId(): String? {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return null
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.fetchSessionId. Returning null.")
            return null
        }

        return heapApi.fetchSessionId()
    }

    /**
     * Sets log level.
     */
    @JvmStatic
    fun setLogLevel(logLevel: LogLevel) {
        try {
            unsafeSetLogLevel(logLevel)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeSetLogLevel(logLevel: LogLevel) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }

        // Logging settings do not depend on initialization, so they take effect even before
        // startRecording.
        HeapLogger.logLevel = logLevel
    }

    /**
     * Sets log channel.
     */
    @JvmStatic
    fun setLogChannel(logChannel: LogChannel) {
        try {
            unsafeSetLogChannel(logChannel)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeSetLogChannel(logChannel: LogChannel) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }

        HeapLogger.logChannel = logChannel
    }

    /**
     * Register a Source which allows for additional metadata to automatically be tagged onto events.
     *
     * @see Source
     */
    @JvmStatic
    @JvmOverloads
    fun addSource(
        source: Source,
        isDefault: Boolean = false,
    ) {
        try {
            unsafeAddSource(source, isDefault)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeAddSource(
        source: Source,
        isDefault: Boolean,
    ) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        // Sources added before initialization are queued with the time of this call, not the time
        // of the later replay.
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.trace("Heap API has not been initialized. Scheduling source ${source.name} to be registered during initialization.")
            sourceHolder.addSource(source, isDefault, Date())
            return
        }

        heapApi.addSource(source, isDefault, Date())
    }

    @JvmStatic
    fun removeSource(name: String) {
        try {
            unsafeRemoveSource(name)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeRemoveSource(name: String) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap API has not been initialized. Scheduling source $name to be unregistered during initialization.")
            // Removals are queued as well, so an add then a remove before initialization are both
            // replayed in sourceHolder.
            sourceHolder.removeSource(name)
            return
        }

        heapApi.removeSource(name)
    }

    /**
     * Adds a cross platform runtime bridge which indicates a 'callback' of a UI component when
     * it is interacted with in the app.
     */
    @JvmStatic
    fun addRuntimeBridge(bridge: RuntimeBridge) {
        try {
            unsafeAddRuntimeBridge(bridge)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeAddRuntimeBridge(bridge: RuntimeBridge) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap API has not been initialized. Scheduling runtime bridge to be registered during initialization.")
            // Bridges registered before startRecording are queued and replayed during
            // initialization.
            sourceHolder.addRuntimeBridge(bridge)
            return
        }

        heapApi.addRuntimeBridge(bridge)
    }

    @JvmStatic
    fun removeRuntimeBridge(bridge: RuntimeBridge) {
        try {
            unsafeRemoveRuntimeBridge(bridge)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeRemoveRuntimeBridge(bridge: RuntimeBridge) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap API has not been initialized. Scheduling runtime bridge to be unregistered during initialization.")
            // The removal is queued so it can cancel a bridge queued earlier.
            sourceHolder.removeRuntimeBridge(bridge)
            return
        }

        heapApi.removeRuntimeBridge(bridge)
    }

    /**
     * Builds an uncommitted version of an InteractionEvent from which analytics plugins can extract
     * relevant information.
     *
     * @param timestamp The event's time. If omitted, the current time is used.
     * @param sourceInfo Custom source information. See [SourceInfo] for details.
     * @param pageview A Pageview. See [Pageview] for details.
     */
    @JvmStatic
    @JvmOverloads
    fun uncommittedInteractionEvent(
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null,
    ): InteractionEvent? {
        try {
            return unsafeUncommittedInteractionEvent(timestamp, sourceInfo, pageview)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
            return null
        }
    }

    private fun unsafeUncommittedInteractionEvent(
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
    ): InteractionEvent? {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return null
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.uncommittedInteractionEvent. Returning null.")
            return null
        }

        return heapApi.uncommittedInteractionEvent(timestamp, sourceInfo, pageview)
    }

    /**
     * Tracks an interaction event on a single node.
     *
     * @param interactionType The interaction that was triggered.
     * @param nodeInfo The node that was interacted with. See [NodeInfo] for details.
     * @param sourceProperties Additional properties relevant to the interaction. See [InteractionEvent] for details.
     */
    @JvmStatic
    @JvmOverloads
    fun trackInteraction(
        interactionType: InteractionType,
        nodeInfo: NodeInfo,
        sourceProperties: Map<String, Any?> = mapOf(),
    ) {
        // The single node is wrapped in a one-element list. This overload always passes null
        // sourceInfo, null pageview, no callback name and no active contexts, and it uses the
        // current time.
        trackInteraction(
            interactionType = interactionType,
            nodes = listOf(nodeInfo),
            sourceInfo = null,
            pageview = null,
            sourceProperties = sourceProperties,
        )
    }

    /**
     * Tracks an interaction event.
     *
     * @param interactionType The interaction that was triggered.
     * @param nodes The nodes involved in the interaction.
     * @param callbackName The callback triggered by the interaction.
     * @param activeContexts The nodes that were active when the interaction occurred.
     */
    @JvmStatic
    @JvmOverloads
    fun trackInteraction(
        interactionType: InteractionType,
        nodes: List<NodeInfo>,
        callbackName: String? = null,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>? = null,
        sourceProperties: Map<String, Any?> = mapOf(),
    ) {
        try {
            unsafeTrackInteraction(
                interactionType,
                nodes,
                callbackName,
                timestamp,
                sourceInfo,
                pageview,
                activeContexts,
                sourceProperties,
            )
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeTrackInteraction(
        interactionType: InteractionType,
        nodes: List<NodeInfo>,
        callbackName: String?,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>?,
        sourceProperties: Map<String, Any?>,
    ) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.trackInteraction.")
            return
        }

        // The enum interaction type goes in the first slot and the string slot is null. The string
        // overload below does the opposite, so exactly one of the two is non-null.
        heapApi.trackInteraction(
            interactionType,
            null,
            nodes,
            callbackName,
            timestamp,
            sourceInfo,
            pageview,
            activeContexts,
            sourceProperties,
        )
    }

    /**
     * Tracks an interaction event whose type is given as a custom string.
     */
    @JvmStatic
    @JvmOverloads
    fun trackInteraction(
        interactionType: String,
        nodes: List<NodeInfo>,
        callbackName: String? = null,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>? = null,
        sourceProperties: Map<String, Any?> = mapOf(),
    ) {
        try {
            unsafeTrackInteraction(
                interactionType,
                nodes,
                callbackName,
                timestamp,
                sourceInfo,
                pageview,
                activeContexts,
                sourceProperties,
            )
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeTrackInteraction(
        interactionType: String,
        nodes: List<NodeInfo>,
        callbackName: String?,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>?,
        sourceProperties: Map<String, Any?>,
    ) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.trackInteraction.")
            return
        }

        // The custom string type goes in the second slot, with the enum slot null.
        heapApi.trackInteraction(
            null,
            interactionType,
            nodes,
            callbackName,
            timestamp,
            sourceInfo,
            pageview,
            activeContexts,
            sourceProperties,
        )
    }

    @JvmStatic
    @JvmOverloads
    fun trackComponentTransition(
        invisibleToVisibleComponents: List<NodeInfo>,
        visibleToInvisibleComponents: List<NodeInfo>,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>? = null,
    ) {
        try {
            unsafeTrackComponentTransition(
                invisibleToVisibleComponents,
                visibleToInvisibleComponents,
                timestamp,
                sourceInfo,
                pageview,
                activeContexts,
            )
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeTrackComponentTransition(
        invisibleToVisibleComponents: List<NodeInfo>,
        visibleToInvisibleComponents: List<NodeInfo>,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>?,
    ) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.trackComponentTransition.")
            return
        }

        heapApi.trackComponentTransition(
            invisibleToVisibleComponents,
            visibleToInvisibleComponents,
            timestamp,
            sourceInfo,
            pageview,
            activeContexts,
        )
    }

    /**
     * Adds a transformer to the async or sync transform pipeline, depending on whether it runs asynchronously.
     */
    @JvmStatic
    fun addTransformer(transformer: Transformer) {
        try {
            unsafeAddTransformer(transformer)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    /**
     * The shared pipelines can be changed at any time, including after startRecording. Later
     * additions affect only events processed after them.
     */
    private fun unsafeAddTransformer(transformer: Transformer) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }

        // No initialization check is needed because the pipelines are owned here. runAsync alone
        // decides which pipeline receives the transformer.
        if (transformer.runAsync) {
            asyncTransformPipeline.add(transformer)
        } else {
            syncTransformPipeline.add(transformer)
        }
    }

    /**
     * Failures from registering the WebView are swallowed without bailing. Failures from the
     * settings step bail inside addHeapJsSettings and never reach this catch.
     */
    @JvmStatic
    fun attachWebView(
        webView: WebView,
        origins: Set<String>,
        heapJsSettings: HeapJsSettings,
    ) {
        try {
            WebViewIntegrationHandler.register(webView, origins)
            addHeapJsSettings(heapJsSettings)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            // Ignore all exceptions
        }
    }
    /**
     * Unlike attachWebView, failures in this step bail the SDK.
     */
    private fun addHeapJsSettings(heapJsSettings: HeapJsSettings) {
        try {
            unsafeAddHeapJsSettings(heapJsSettings)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeAddHeapJsSettings(heapJsSettings: HeapJsSettings) {
        // Unlike the other calls, no fault is injected before this check.
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap API has not been initialized. Scheduling WebView heap.js integration to occur during initialization.")
            // Before initialization the settings are kept by WebViewIntegrationHandler.
            // startRecording later passes the API to applySettings.
            WebViewIntegrationHandler.addHeapJsSettings(heapJsSettings)
            return
        }

        (heapApi as? WebViewSettingsHandler)?.addHeapJsSettings(heapJsSettings, Date())
    }

    /**
     * Remove heap.js cookie for WebView attached with the provided environment id.
     *
     * @param environmentId Heap environment ID specific to WebViews to remove the cookie for.
     */
    @JvmStatic
    fun removeHeapJsCookie(
        environmentId: String,
        heapJsSettings: HeapJsSettings,
    ) {
        try {
            // This neither checks for a bail nor needs initialization. Any failure is ignored
            // instead of bailing.
            WebViewIntegrationHandler.removeHeapJsCookie(heapJsSettings, environmentId)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            // Ignore all exceptions
        }
    }

    @JvmStatic
    fun trackNotificationInteraction(
        properties: NotificationInteractionProperties,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo?,
    ) {
        try {
            unsafeTrackNotificationInteraction(properties, timestamp, sourceInfo)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    private fun unsafeTrackNotificationInteraction(
        properties: NotificationInteractionProperties,
        timestamp: Date,
        sourceInfo: SourceInfo?,
    ) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.trackNotificationInteraction.")
            return
        }

        heapApi.trackNotificationInteraction(
            properties,
            timestamp,
            sourceInfo,
        )
    }

    /**
     * Extend the current session by a desired time period.
     *
     * @param duration The time period, in milliseconds, to extend the current session for.
     */
    @JvmStatic
    fun extendCurrentSession(duration: Long = 30 * 60 * 1000L) {
        // The default duration is 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. The value is
        // passed through unchanged, with no range check here.
        try {
            unsafeExtendCurrentSession(duration)
        } catch (e: ThreadDeath) {
            throw e
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    /**
     * Before initialization the extension is dropped, not queued, so calling it ahead of
     * startRecording has no effect.
     */
    private fun unsafeExtendCurrentSession(duration: Long) {
        FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT);
        if (Bailer.hasBailed()) {
            return
        }
        if (!hasInitializedHeapApi.get()) {
            HeapLogger.debug("Heap.startRecording was never called. Ignoring call to Heap.extendSession.")
            return
        }

        heapApi.extendCurrentSession(duration)
    }
}
