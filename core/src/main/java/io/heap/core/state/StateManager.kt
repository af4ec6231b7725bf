/*
 * Keeps the recording state for the SDK and changes it only through updateState, which runs a
 * mutator on the live State, takes a copy of the result, and saves the environment when it differs
 * from the cached one. start, resume, optIn and applyOptions all lead to startIfPossible. That
 * method checks the recording status, the pause flag and the opt-in flag, then rebuilds the state
 * from a loaded or new environment and picks how the session begins. stop, pause and optOut clear
 * the state through doStop. The companion helpers take a State argument and change its protos
 * through builders in performStateUpdate.
 */
package io.heap.core.state

import androidx.annotation.VisibleForTesting
import io.heap.core.Options
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.contract.StateStoreService
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.contentsquare.contract.SessionTimeoutProvider
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State
import io.heap.core.state.model.UpdateResults
import io.heap.core.support.overridesMaskTextOptions
import java.net.URI
import java.util.Date

class StateManager(private val stateStoreService: StateStoreService, internal val infoBuilder: InfoBuilder) {

    /**
     * The live state that every mutator edits in place; several entry points compare it with
     * State.EMPTY to tell whether recording is active.
     */
    private val _current: State = State.EMPTY.copy()
    /**
     * Environments keyed by envId, holding what was last saved or loaded, so updateState can skip
     * saves that change nothing and loads can skip the store.
     */
    private val loadedEnvironments: MutableMap<String, EnvironmentState> = mutableMapOf()
    /**
     * Written by start and applyOptions and read by startIfPossible; stop does not clear it, so
     * start(optedIn, timestamp) can restart with the last pair.
     */
    private var latestEnvironmentAndOptions: Pair<String, Options>? = null

    // Paused flag handles temporary pausing of recording.
    private var paused: Boolean = false
    // Opted in flag is set to false on opt out.
    private var optedIn: Boolean = true

    // Internal recording status. This goes from STOPPED to START_REQUESTED to STARTED on StateManager.start call.
    @VisibleForTesting
    internal var currentRecordingStatus: RecordingStatus = RecordingStatus.STOPPED
        set(value) {
            // STARTED is accepted only from START_REQUESTED, and START_REQUESTED only from
            // STOPPED; STOPPED is always accepted. So START_REQUESTED set on a running recording
            // leaves the status at STARTED, and callers read that to tell whether recording was
            // already started.
            when (value) {
                RecordingStatus.STARTED -> if (field == RecordingStatus.START_REQUESTED) field = value
                RecordingStatus.START_REQUESTED -> if (field == RecordingStatus.STOPPED) field = value
                else -> field = value
            }
        }

    /**
     * START_REQUESTED counts as runnable; only STOPPED, a pause or an opt-out blocks
     * startIfPossible.
     */
    @VisibleForTesting
    internal val canRun: Boolean
        get() = currentRecordingStatus != RecordingStatus.STOPPED && !paused && optedIn

    fun currentState(): State {
        return _current.copy()
    }

    /**
     * The mutator runs first, so the copy reflects its edits. The environment is written to the
     * cache and the store only when its envId is non-empty and it differs from the cached entry.
     */
    internal fun updateState(stateMutator: State.() -> Outcomes): UpdateResults {
        val outcomes = stateMutator(_current)
        val current = _current.copy()

        // Protobuf messages compare by value, so an environment that is rebuilt but unchanged
        // causes no write.
        if (current.environment.envId.isNotEmpty() &&
                loadedEnvironments[current.environment.envId] != current.environment) {
            loadedEnvironments[current.environment.envId] = current.environment

            stateStoreService.saveEnvironmentState(current.environment)
        }

        return UpdateResults(current, outcomes)
    }

    private fun loadEnvironmentState(environmentId: String): EnvironmentState? {
        // Returns null when neither the cache nor the store has the environment, and the caller
        // then builds a fresh one.
        return loadedEnvironments[environmentId] ?: stateStoreService.loadEnvironmentState(environmentId)
    }

    /**
     * Removes the environment from both the cache and the store, so a later load for this ID
     * cannot get it back from the cache.
     */
    internal fun deleteEnvironmentState(environmentId: String) {
        loadedEnvironments.remove(environmentId)
        stateStoreService.deleteEnvironmentState(environmentId)
    }

    fun start(
        environmentId: String,
        sanitizedOptions: Options,
        timestamp: Date
    ): UpdateResults {
        return updateState {
            currentRecordingStatus = RecordingStatus.START_REQUESTED
            // Save last environment and options for when we finally start recording
            latestEnvironmentAndOptions = environmentId to sanitizedOptions
            // Passing false means only options.restorePreviousSession decides whether a previous
            // session is restored.
            startIfPossible(timestamp, this, false)
        }
    }

    fun resume(timestamp: Date): UpdateResults {
        return updateState {
            paused = false
            val outcomes = Outcomes()
            // Any state other than State.EMPTY counts as still recording, so only the pause flag
            // is cleared and the outcome reports alreadyRecording.
            if (this != State.EMPTY) {
                outcomes.alreadyRecording = true
                return@updateState outcomes
            }
            // pause leaves the status as it is. If a real start happened before the pause, the
            // status is still STARTED and the previous session is forced to resume when it has not
            // expired.
            startIfPossible(timestamp, this, currentRecordingStatus == RecordingStatus.STARTED)
        }
    }

    fun optIn(timestamp: Date): UpdateResults {
        return updateState {
            optedIn = true
            val outcomes = Outcomes()
            if (this != State.EMPTY) {
                outcomes.alreadyRecording = true
                return@updateState outcomes
            }
            // optOut deleted the saved environment, so when the store has no copy left, the
            // rebuild has no user ID and a new user is created.
            startIfPossible(timestamp, this, currentRecordingStatus == RecordingStatus.STARTED)
        }
    }

    fun start(
        optedIn: Boolean,
        timestamp: Date
    ): UpdateResults {
        return updateState {
            // Only start if we still have an environment and options set
            currentRecordingStatus = RecordingStatus.START_REQUESTED
            // Qualified so that the class flag is set, not the parameter that shadows it.
            this@StateManager.optedIn = optedIn
            // After the line above, the status reads STARTED only if it was STARTED already,
            // because the setter ignores the request. A restart of a running recording therefore
            // resumes its session.
            startIfPossible(timestamp, this, currentRecordingStatus == RecordingStatus.STARTED)
        }
    }

    fun applyOptions(
        environmentId: String,
        sanitizedOptions: Options,
        timestamp: Date
    ): UpdateResults {
        return updateState {
            // Save last environment and options for when we finally start recording
            latestEnvironmentAndOptions = environmentId to sanitizedOptions
            // Does not touch the status, so while STOPPED, canRun is false and the pair is only
            // stored for a later start.
            startIfPossible(timestamp, this, currentRecordingStatus == RecordingStatus.STARTED)
        }
    }

    private fun startIfPossible(timestamp: Date, state: State, forceResumeSession: Boolean): Outcomes {
        val outcomes = Outcomes()
        if (!canRun) {
            return outcomes
        }

        // Nothing happens until start or applyOptions has stored an environment and options.
        val (environmentId, sanitizedOptions) = latestEnvironmentAndOptions ?: return outcomes

        // Sanity check
        if (environmentId.isEmpty()) {
            HeapLogger.debug("Empty environment ID. Recording will not proceed.")
            return outcomes
        }

        // Compares the client's options rather than the applied ones, so repeating a call with the
        // same arguments leaves the state and the session as they are.
        if (environmentId == state.environment.envId && state.isClientProvidedOptions(sanitizedOptions)) {
            // Ignore duplicate start calls
            HeapLogger.debug("startRecording called with same environment ID and options. Ignoring duplicate start call.")
            return outcomes
        }

        // These values are read before clear() wipes them; the environment branch and the
        // foreground check below depend on them.
        val origEnvId = state.environment.envId
        val origUserId = state.environment.userId
        val origIdentity = if (state.environment.hasIdentity()) state.environment.identity else null
        val origLastPageviewInfo = state.lastPageviewInfo

        // A running recording is replaced, so it is reported stopped as well as started.
        outcomes.recordingStopped = origEnvId.isNotEmpty()
        state.clear()

        state.clientProvidedOptions = sanitizedOptions
        // The options as the client gave them are kept for the duplicate check above; the options
        // in effect go through overridesMaskTextOptions.
        state.options = sanitizedOptions.overridesMaskTextOptions()

        // A loaded environment keeps its stored user, session and version; otherwise only the
        // envId is set.
        val environmentBuilder = loadEnvironmentState(environmentId)?.toBuilder()
            ?: EnvironmentState.newBuilder().setEnvId(environmentId)

        // If the environment is unchanged, preserve the user ID and identity.
        if (environmentId == origEnvId) {
            // The in-memory user ID and identity take precedence over those in the loaded copy.
            environmentBuilder.userId = origUserId
            if (origIdentity != null) {
                environmentBuilder.identity = origIdentity
            }
        }

        // Applied after the loaded and preserved values, so initial session metadata overrides
        // both the user ID and any identity.
        sanitizedOptions.initialSessionMetadata?.let {
            environmentBuilder.userId = it.userId
            it.identity?.let { identity -> environmentBuilder.identity = identity }
        }

        state.environment = environmentBuilder.build()

        if (!state.environment.hasUserId()) {
            // Environment hasn't been loaded or does not have a user ID. Start a new user.
            createNewUser(state, outcomes)
        } else if (state.options.initialSessionMetadata != null) {
            // The user already exists here, but metadata makes the outcome report a created user
            // and received metadata.
            outcomes.userCreated = true
            outcomes.receivedMetadata = true
        }

        when {
            // Branches are tried in order: metadata, then restoring an unexpired session, then a
            // new session, then a dummy session. Example: with restore enabled and an expiration
            // of 10_000, a timestamp of 9_000 resumes the session; 11_000 falls through to the
            // later branches.
            state.options.initialSessionMetadata != null -> {
                // Initial session metadata provided, resume long session
                resumeLongSession(state, outcomes, timestamp, infoBuilder)
            }
            // The comparison is inclusive, so an expiration equal to the timestamp still resumes.
            shouldRestorePreviousSession(sanitizedOptions, forceResumeSession) &&
                state.environment.sessionExpirationDate >= timestamp.time -> {
                // Resume previous session.
                performStateUpdate(state, StartIfPossibleUpdate(state))
                // Without startSessionImmediately, the restored session keeps its stored
                // expiration.
                if (sanitizedOptions.startSessionImmediately) {
                    extendSession(state, timestamp, outcomes, infoBuilder)
                }
                outcomes.sessionResumed = true
            }
            // && binds tighter than ||, so startSessionImmediately alone is enough. Otherwise the
            // app must be in the foreground and the state from before clear() must have held a
            // pageview with a component or class name.
            sanitizedOptions.startSessionImmediately ||
                AppVisibilityManager.isInForeground() &&
                origLastPageviewInfo.hasComponentOrClassName() -> {
                // Start new session.
                createNewSession(state, outcomes, timestamp, infoBuilder)
            }
            else -> {
                // App is not in foreground or has no previous pageview - avoid starting a new session just yet
                createDummySession(state)
            }
        }

        HeapLogger.debug("Recording started with environment ID: $environmentId.")
        HeapLogger.debug("Recording started with options: $sanitizedOptions.")

        outcomes.recordingStarted = true
        // canRun excluded STOPPED, so the status is START_REQUESTED or STARTED, and the setter
        // accepts STARTED from either one.
        currentRecordingStatus = RecordingStatus.STARTED
        return outcomes
    }

    /**
     * Forcing a resume overrides restorePreviousSession being false.
     */
    private fun shouldRestorePreviousSession(options: Options, forceResumeSession: Boolean) =
        forceResumeSession || options.restorePreviousSession

    fun stop(deleteUser: Boolean): UpdateResults {
        return updateState {
            currentRecordingStatus = RecordingStatus.STOPPED
            doStop(deleteUser, this)
        }
    }

    fun pause(): UpdateResults {
        return updateState {
            // The status is left as it is, so resume can tell that a started recording was paused
            // and restore its session.
            paused = true
            doStop(false, this)
        }
    }

    fun optOut(): UpdateResults {
        return updateState {
            optedIn = false
            // Deleting the user means a later optIn cannot reuse the old user ID from the cache.
            doStop(true, this)
        }
    }

    /**
     * Reports recordingStopped even when nothing was recording.
     */
    private fun doStop(deleteUser: Boolean, state: State): Outcomes {
        if (deleteUser) {
            // Must run before clear(), which would lose the envId.
            deleteEnvironmentState(state.environment.envId)
        }
        state.clear()

        val outcomes = Outcomes()
        outcomes.recordingStopped = true
        return outcomes
    }

    /**
     * This method and the other handler-based ones below pass an object as the State mutator, so
     * they share the snapshot and save path of updateState.
     */
    fun trackSourcePageview(
        pageviewSourceProperties: Map<String, String>,
        pageviewProperties: Map<String, String>,
        componentOrClassName: String?,
        title: String?,
        uri: URI?,
        sourceLibraryName: String,
        timestamp: Date
    ): UpdateResults = updateState(
        TrackSourcePageviewHandler(
            sourceLibraryName, this, timestamp, pageviewSourceProperties,
            pageviewProperties, componentOrClassName, title, uri
        )
    )

    fun renewExpiredSession(
        extendIfNotExpired: Boolean,
        timestamp: Date,
        fromContentsquare: Boolean = false
    ): UpdateResults {
        return updateState {
            val outcomes = Outcomes()
            // Without an active recording, no session is created or extended.
            if (this == State.EMPTY) {
                HeapLogger.trace("No current environment loaded. New session will not be created.")
                return@updateState outcomes
            }

            // With extendIfNotExpired false, only an expired session is replaced; a live one keeps
            // its expiration.
            createNewSessionOrExtendExisting(this, outcomes, timestamp, extendIfNotExpired, fromContentsquare)

            outcomes
        }
    }

    fun extendSpecificSession(
        sessionId: String,
        preferredExpirationDate: Date,
        timestamp: Date
    ): UpdateResults = updateState(
        ExtendSpecificSessionHandler(sessionId, timestamp, this, preferredExpirationDate)
    )

    fun resetIdentity(timestamp: Date): UpdateResults {
        return updateState(ResetIdentityHandler(timestamp, this))
    }

    fun identify(identity: String, timestamp: Date): UpdateResults {
        return updateState(IdentifyHandler(identity, timestamp, this))
    }

    fun addEventProperties(
        sanitizedProperties: Map<String, String>
    ): UpdateResults = updateState(AddEventPropertiesHandler(sanitizedProperties))

    fun removeEventProperty(name: String): UpdateResults {
        return updateState(RemoveEventPropertyHandler(name))
    }

    fun clearEventProperties(): UpdateResults {
        return updateState(ClearEventPropertiesHandler)
    }

    fun applyOverriddenOptions(): UpdateResults {
        return updateState(ApplyOverriddenOptionsHandler)
    }

    internal fun createNewSessionOrExtendExisting(
        state: State,
        outcomes: Outcomes,
        timestamp: Date,
        extendIfNotExpired: Boolean = true,
        fromContentsquare: Boolean = false
    ) {
        // An expiration equal to the timestamp counts as live, as in startIfPossible. Example:
        // expiration 5_000 and timestamp 5_001 create a new session.
        if (state.environment.sessionExpirationDate < timestamp.time) {
            // Last session has expired. Start new session.
            createNewSession(state, outcomes, timestamp, infoBuilder, fromContentsquare)
        } else if (extendIfNotExpired) {
            extendSession(state, timestamp, outcomes, infoBuilder)
        }
    }

    /**
     * The helpers are static and take the State explicitly, so they work on whatever instance a
     * mutator was given.
     */
    internal companion object {
        // Session timeouts in milliseconds.
        private const val DEFAULT_SESSION_TIMEOUT = 300_000L
        private const val HEAPJS_SESSION_TIMEOUT = 1_800_000L
        internal const val LONG_SESSION_TIMEOUT = 86_400_000L

        /**
         * Shared by every StateManager, because it lives in the companion.
         */
        internal var sessionTimeoutProvider: SessionTimeoutProvider? = null

        internal val resolvedDefaultSessionTimeout: Long
            get() {
                // A provider timeout is used only when it is positive. Example: a provider value
                // of 0 or none at all gives 300_000.
                return sessionTimeoutProvider?.sessionTimeout?.takeIf { it > 0 }?.toLong() ?: DEFAULT_SESSION_TIMEOUT
            }

        /**
         * Creates a new user and updates state. Does *not* create a session automatically, so this method
         * should either be called before a session is created or be followed up with createNewSession.
         */
        internal fun createNewUser(state: State, outcomes: Outcomes, identity: String? = null) {
            performStateUpdate(state, NewUserAction)
            outcomes.userCreated = true

            // The identity is set after the user is created, because setIdentity does nothing when
            // there is no user ID.
            identity?.let { setIdentity(state, outcomes, it) }
        }

        private fun createDummySession(state: State) {
            performStateUpdate(state, DummySessionBuilderAction)
        }

        /**
         * Runs the check only once for each state, while versionCheckPerformed is false. It
         * records lastObservedVersion (null when unset), runs fn, and reports a change together
         * with the old version when the value after fn differs.
         */
        private fun detectVersionChange(state: State, outcomes: Outcomes, fn: () -> Unit) {
            if (state.versionCheckPerformed) {
                // Version has already been checked before. Pass through, no-op.
                fn()
            } else {
                // Version has not been checked before. Check version.
                val previousVersion = if (state.environment.hasLastObservedVersion()) {
                    state.environment.lastObservedVersion
                } else {
                    null
                }
                fn()
                if (state.environment.lastObservedVersion != previousVersion) {
                    // Version change detected.
                    outcomes.versionChanged = true
                    outcomes.lastObservedVersion = previousVersion
                    HeapLogger.debug(
                        "Version change detected from $previousVersion " +
                            "to ${state.environment.lastObservedVersion}."
                    )
                }

                state.versionCheckPerformed = true
            }
        }

        /**
         * Marks the session as both created and resumed; startIfPossible, the only caller here,
         * leaves fromContentsquare false.
         */
        private fun resumeLongSession(
            state: State,
            outcomes: Outcomes,
            timestamp: Date,
            infoBuilder: InfoBuilder,
            fromContentsquare: Boolean = false
        ) {
            detectVersionChange(state, outcomes) {
                ResumeLongSessionUpdate(state, timestamp, infoBuilder)()
            }
            HeapLogger.debug("Resumed session from metadata with ID: ${state.environment.activeSession.id}.")
            outcomes.sessionCreated = true
            outcomes.sessionResumed = true
            outcomes.sessionComesFromContentsquare = fromContentsquare
        }

        /**
         * Creates a new session and updates state.
         */
        internal fun createNewSession(
            state: State,
            outcomes: Outcomes,
            timestamp: Date,
            infoBuilder: InfoBuilder,
            fromContentsquare: Boolean = false
        ) {
            // A new session is always extended right after it is created, so it expires at least
            // one resolved default timeout after the timestamp.
            detectVersionChange(state, outcomes) {
                NewSessionUpdate(
                    state,
                    timestamp,
                    infoBuilder
                )()
            }
            HeapLogger.debug("Started new session with ID: ${state.environment.activeSession.id}.")
            outcomes.sessionCreated = true
            outcomes.sessionComesFromContentsquare = fromContentsquare
            extendSession(state, timestamp, outcomes, infoBuilder)
        }

        internal fun extendSession(
            state: State,
            timestamp: Date,
            outcomes: Outcomes,
            infoBuilder: InfoBuilder,
            preferredExpirationDate: Date? = null
        ) {
            // Without an active session, neither the expiration nor the version is touched.
            if (!state.environment.hasActiveSession()) {
                HeapLogger.trace("No active session found in environment. Session will not be extended.")
                return
            }

            // With a preferred expiration date, the target is the median of the default timeout,
            // the preferred date and the HeapJS timeout.
            val targetExpirationDate =
                if (preferredExpirationDate != null) {
                    // The middle value clamps the preferred date between the two bounds. Example:
                    // with timestamp 0 and the default 300_000, a preferred 1_000_000 gives
                    // 1_000_000, 5_000_000 gives 1_800_000, and 100 gives 300_000.
                    listOf(
                        timestamp.time + resolvedDefaultSessionTimeout,
                        preferredExpirationDate.time,
                        timestamp.time + HEAPJS_SESSION_TIMEOUT
                    ).sorted()[1]
                } else {
                    timestamp.time + resolvedDefaultSessionTimeout
                }

            // A session is only extended, never shortened; a target at or before the current
            // expiration changes nothing.
            if (state.environment.sessionExpirationDate < targetExpirationDate) {
                detectVersionChange(state, outcomes) {
                    ExtendSessionUpdate(state, targetExpirationDate, infoBuilder)()
                }
            }
        }

        internal fun updateLastPageview(
            state: State,
            outcomes: Outcomes,
            pageviewSourceProperties: Map<String, String>,
            pageviewProperties: Map<String, String>,
            componentOrClassName: String?,
            title: String?,
            uri: URI?,
            timestamp: Date
        ) {
            performStateUpdate(
                state,
                UpdateLastPageviewAction(
                    timestamp,
                    componentOrClassName,
                    title,
                    uri,
                    pageviewSourceProperties,
                    pageviewProperties
                )
            )
            outcomes.sourcePageviewTracked = true
        }

        internal fun setIdentity(state: State, outcomes: Outcomes, identity: String) {
            // Identity needs a user, so without a user ID the state is unchanged and identitySet
            // stays false.
            if (!state.environment.hasUserId()) {
                HeapLogger.trace("No active user ID found. Identity will not be set.")
                return
            }

            performStateUpdate(state, SetIdentityAction(identity))
            outcomes.identitySet = true
        }

        /**
         * Builds from the current protos, lets the updater edit either builder, then writes both
         * back, even when only one was changed.
         */
        internal fun performStateUpdate(
            state: State,
            updater: (EnvironmentState.Builder, PageviewInfo.Builder) -> Unit
        ) {
            val environmentBuilder = state.environment.toBuilder()
            val lastPageviewInfoBuilder = state.lastPageviewInfo.toBuilder()

            updater.invoke(environmentBuilder, lastPageviewInfoBuilder)

            state.environment = environmentBuilder.build()
            state.lastPageviewInfo = lastPageviewInfoBuilder.build()
        }
    }

    /**
     * Copies only these four fields; other State fields, such as versionCheckPerformed, keep their
     * values.
     */
    internal fun overrideStateTestingOnly(state: State) {
        _current.environment = state.environment
        _current.options = state.options
        _current.clientProvidedOptions = state.clientProvidedOptions
        _current.lastPageviewInfo = state.lastPageviewInfo
    }

    /**
     * Clears only the cache entry, so the next load for this ID reads the store again.
     */
    internal fun removeStateEnvironmentFromMemory(state: State) {
        loadedEnvironments.remove(state.environment.envId)
    }

    internal enum class RecordingStatus {
        START_REQUESTED,
        STARTED,
        STOPPED
    }
}
