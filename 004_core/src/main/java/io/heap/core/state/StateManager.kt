/*
 * Keeps one recording state (the options, an environment proto holding user, identity, session and
 * event properties, and the last pageview) and changes it one operation at a time. Each public
 * operation hands a mutator to updateState, which edits the live state, takes a copy, saves the
 * environment when it differs from the cached one, and returns the copy with the Outcomes flags
 * the mutator raised. The private companion helpers do the edits, each through performStateUpdate.
 * A version change is checked only on the first session or version edit made while
 * versionCheckPerformed is false.
 */
package io.heap.core.state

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
import java.net.URI
import java.util.Date
import java.util.UUID

/**
 * Holds the single live State and a cache of environments already saved, so repeated updates don't
 * write an unchanged environment to the store.
 */
class StateManager internal constructor(
    private val stateStoreService: StateStoreService,
    private val infoBuilder: InfoBuilder,
) {
    /**
     * Live state; only mutators run by updateState and the testing override write to it, and
     * callers only ever get copies.
     */
    private val _current = State.EMPTY.copy()
    /**
     * Cache keyed by environment ID, holding the last environment saved or deleted through this
     * instance. It is the basis for the change check in updateState.
     */
    private val loadedEnvironments = mutableMapOf<String, EnvironmentState>()

    /**
     * Returns a copy so callers can't edit the live state.
     */
    fun currentState(): State {
        return _current.copy()
    }

    /**
     * The mutator edits _current in place. The copy taken afterwards is both what gets saved and
     * what is returned, so callers see the state as it was right after this update.
     */
    internal fun updateState(stateMutator: (State) -> Outcomes): UpdateResults {
        val outcomes = stateMutator(_current)
        val current = _current.copy()

        // Update the environment, if it has changed
        if (current.environment.envId.isNotEmpty() && loadedEnvironments[current.environment.envId] != current.environment) {
            // Saving only when the environment differs from the cached one avoids needless store
            // writes. An empty environment ID, as left by stop, is never saved. Updating the cache
            // first keeps the next update from saving the same environment again.
            loadedEnvironments[current.environment.envId] = current.environment
            stateStoreService.saveEnvironmentState(current.environment)
        }

        return UpdateResults(current, outcomes)
    }

    private fun loadEnvironmentState(environmentId: String): EnvironmentState? {
        // The in-memory cache wins over the store. A value read from the store is not added to the
        // cache, so the first updateState after loading still saves it once.
        return loadedEnvironments[environmentId] ?: stateStoreService.loadEnvironmentState(environmentId)
    }

    internal fun deleteEnvironmentState(environmentId: String) {
        // Removed from the cache too; otherwise a later load would still return the deleted
        // environment.
        loadedEnvironments.remove(environmentId)
        stateStoreService.deleteEnvironmentState(environmentId)
    }

    /**
     * Starts or restarts recording. It resets the state, rebuilds the environment from cache,
     * store or scratch, picks the user, then picks one of four session paths. Outcomes tell the
     * caller what was created, resumed or changed.
     */
    fun start(environmentId: String, sanitizedOptions: Options, timestamp: Date): UpdateResults {
        return updateState { state ->
            val outcomes = Outcomes()

            // Returns empty outcomes and leaves the state as it was, so an existing recording
            // keeps running.
            if (environmentId.isEmpty()) {
                HeapLogger.debug("Empty environment ID. Recording will not proceed.")
                return@updateState outcomes
            }

            // Only an exact repeat is ignored. The same environment with new options goes on to
            // reset and rebuild the state.
            if (environmentId == state.environment.envId && sanitizedOptions == state.options) {
                HeapLogger.debug("startRecording called with same environment ID and options. Ignoring duplicate start call.")
                return@updateState outcomes
            }

            // These are read before clear() because the reset wipes them, and the restart and
            // dummy-session checks below need the old values.
            val origEnvId = state.environment.envId
            val origUserId = state.environment.userId
            val origIdentity = state.environment.takeIf { it.hasIdentity() }?.identity
            val origLastPageviewInfo = state.lastPageviewInfo

            // Reset state
            state.clear()

            // Hydrate options
            state.options = sanitizedOptions

            // Hydrate or initialize the EnvironmentState
            val builder = loadEnvironmentState(environmentId)?.toBuilder()
                ?: EnvironmentState.newBuilder().setEnvId(environmentId)

            // Order matters: the in-memory user is applied first, then initialSessionMetadata, so
            // metadata overrides both the cached and the stored user ID and identity.
            builder.apply {
                // If this is a restart of an already started environment, preserve the user ID and identity
                if (environmentId == origEnvId) {
                    // A restart of the running environment keeps the live user even if the stored
                    // one differs.
                    setUserId(origUserId)
                    if (origIdentity != null) setIdentity(origIdentity)
                }

                // An identity is only set when the metadata carries one. Otherwise the identity
                // already in the builder remains.
                val initialSessionMetadata = sanitizedOptions.initialSessionMetadata
                if (initialSessionMetadata != null) {
                    this.setUserId(initialSessionMetadata.userId)
                    initialSessionMetadata.identity?.let {
                        this.setIdentity(it)
                    }
                }
            }

            state.environment = builder.build()

            // Only the first matching branch runs. An existing user with no metadata raises no
            // user flags.
            when {
                !state.environment.hasUserId() -> {
                    // No cached user ID found; create a new user
                    createNewUser(state, outcomes)
                }
                // The metadata user ID counts as a new user for the caller even though no UUID is
                // made here.
                state.options.initialSessionMetadata != null -> {
                    // User ID provided via session metadata
                    outcomes.userCreated = true
                    outcomes.receivedMetadata = true
                }
            }

            // Session handling
            when {
                // Session provided via initialSessionMetadata
                state.options.initialSessionMetadata != null -> {
                    // Needs state.options set above, because resumeLongSession reads
                    // initialSessionMetadata from it.
                    resumeLongSession(state, outcomes, timestamp, infoBuilder)
                }
                // Session restored from state
                sanitizedOptions.restorePreviousSession && state.environment.sessionExpirationDate >= timestamp.time -> {
                    // The expiry check uses >=, so a session whose expiration equals the start
                    // timestamp is still restored. The pageview is rebuilt from the environment's
                    // stored unattributed pageview, not from the cleared state.
                    performStateUpdate(state) { _, lastPageviewInfoBuilder ->
                        // Restore the pageview info from the state environment
                        lastPageviewInfoBuilder.mergeFrom(state.environment.activeUnattributedPageview)
                    }

                    // If startSessionImmediately is set, extend the session immediately
                    if (sanitizedOptions.startSessionImmediately) {
                        // Without this, a restored session keeps its stored expiration until the
                        // next pageview or renewal extends it.
                        extendSession(state, timestamp, outcomes, infoBuilder)
                    }

                    outcomes.sessionResumed = true
                }
                // If not immediately starting a session, and the app is in the background or there is no existing pageview data,
                // create a dummy session
                !sanitizedOptions.startSessionImmediately && (!AppVisibilityManager.isInForeground() || !origLastPageviewInfo.hasComponentOrClassName()) -> {
                    // Example: not starting immediately while in the background gives a dummy
                    // session even if a pageview existed. The check reads origLastPageviewInfo
                    // because the live pageview was cleared above.
                    createDummySession(state)
                }
                // Otherwise, create a new session
                else -> {
                    // createNewSession also extends the session by the default timeout, so the
                    // session doesn't expire the moment it starts.
                    createNewSession(state, outcomes, timestamp, infoBuilder)
                }
            }

            HeapLogger.debug("Recording started with environment ID: $environmentId.")
            HeapLogger.debug("Recording started with options: $sanitizedOptions.")

            // Set on every path that gets past the two early returns, including the dummy-session
            // path.
            outcomes.recordingStarted = true
            outcomes
        }
    }

    /**
     * With deleteUser, the environment is removed from the cache and the store before clear()
     * wipes its ID. After clearing, the ID is empty, so updateState saves nothing.
     */
    fun stop(deleteUser: Boolean): UpdateResults {
        return updateState { state ->
            if (deleteUser) {
                deleteEnvironmentState(state.environment.envId)
            }
            state.clear()
            Outcomes().apply {
                recordingStopped = true
            }
        }
    }

    /**
     * Records a pageview and keeps the session alive; calls made before start are dropped with a
     * debug log.
     */
    fun trackSourcePageview(
        pageviewSourceProperties: Map<String, String>,
        pageviewProperties: Map<String, String>,
        componentOrClassName: String?,
        title: String?,
        uri: URI?,
        sourceLibraryName: String,
        timestamp: Date,
    ): UpdateResults {
        return updateState { state ->
            val outcomes = Outcomes()

            // Compared by equality, so any state equal to State.EMPTY counts as not started.
            if (state == State.EMPTY) {
                HeapLogger.debug("Heap.trackPageview was called before Heap.startRecording and will not be recorded. It is possible that the $sourceLibraryName library was not properly configured.")
                return@updateState outcomes
            }

            // When a pageview is tracked, check if the active session has expired. If it has, create a new
            // session; otherwise, extend the active session.
            createNewSessionOrExtendExisting(state, outcomes, timestamp)

            // Runs after the session step on purpose: createNewSession clears the last pageview,
            // so updating first would lose this pageview whenever the session had expired.
            updateLastPageview(
                state,
                outcomes,
                pageviewSourceProperties,
                pageviewProperties,
                componentOrClassName,
                title,
                uri,
                timestamp,
            )

            outcomes
        }
    }

    /**
     * An expired session is always replaced. A live one is extended only when extendIfNotExpired
     * is true, so passing false just renews expired sessions. The last flag is only copied into
     * outcomes when a new session is made.
     */
    fun renewExpiredSession(extendIfNotExpired: Boolean, timestamp: Date, fromContentsquare: Boolean = false): UpdateResults {
        return updateState { state ->
            val outcomes = Outcomes()

            if (state == State.EMPTY) {
                HeapLogger.trace("No current environment loaded. New session will not be created.")
                return@updateState outcomes
            }

            // The trailing flag only reaches createNewSession; extending a session leaves the
            // outcome flag untouched.
            createNewSessionOrExtendExisting(
                state,
                outcomes,
                timestamp,
                extendIfNotExpired,
                fromContentsquare,
            )

            outcomes
        }
    }

    /**
     * Extends a session only while it is still the active one, so a stale caller can't extend a
     * newer session.
     */
    fun extendSpecificSession(
        sessionId: String,
        preferredExpirationDate: Date,
        timestamp: Date,
    ): UpdateResults {
        return updateState { state ->
            val outcomes = Outcomes()

            // If the session has already been ended, do nothing
            if (state.environment.activeSession.id != sessionId) return@updateState outcomes

            // The preferred date is clamped inside extendSession and can only push the expiration
            // later, never earlier.
            extendSession(state, timestamp, outcomes, infoBuilder, preferredExpirationDate)

            outcomes
        }
    }

    /**
     * Replaces an identified user with a fresh anonymous user and a new session. Anonymous states
     * and states not started are left alone.
     */
    fun resetIdentity(timestamp: Date): UpdateResults {
        return updateState { state ->
            val outcomes = Outcomes()

            if (state == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not reset identity.")
                return@updateState outcomes
            }

            // Only reset if an identity is already set
            if (!state.environment.hasIdentity() || state.environment.identity.isEmpty()) {
                return@updateState outcomes
            }

            // These values are kept across the reset. Keeping lastObservedVersion stops
            // detectVersionChange from reporting a version change that only came from the reset.
            val envId = state.environment.envId
            val eventProps = state.environment.propertiesMap.toMutableMap()
            val lastObservedVersion = state.environment.lastObservedVersion

            // Reset the user by creating a brand-new environment
            state.clearEnvironment()

            state.environment = EnvironmentState.newBuilder().apply {
                setEnvId(envId)
                setLastObservedVersion(lastObservedVersion)
                // Event properties carry over to the new user unless the options ask to clear
                // them.
                if (!state.options.clearEventPropertiesOnNewUser) {
                    putAllProperties(eventProps)
                }
            }.build()

            // Create a new user
            createNewUser(state, outcomes)

            // Create a new session
            createNewSession(state, outcomes, timestamp, infoBuilder)

            outcomes
        }
    }

    /**
     * Sets or changes the identity. Changing from one non-empty identity to another makes a new
     * user and session. Identifying an anonymous user keeps the user and keeps or renews the
     * session.
     */
    fun identify(identity: String, timestamp: Date): UpdateResults {
        return updateState { state ->
            val outcomes = Outcomes()

            if (identity.isEmpty()) {
                HeapLogger.debug("Invalid identity string. SDK will not set identity.")
                return@updateState outcomes
            }

            if (state == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not set identity.")
                return@updateState outcomes
            }

            // If the identity is the same as the current identity, do nothing
            if (identity == state.environment.identity) {
                // An unchanged identity raises no outcomes and does not extend the session.
                return@updateState outcomes
            }

            // If the identity is being changed, reset the user and session
            if (state.environment.hasIdentity() && state.environment.identity.isNotEmpty()) {
                // Same rebuild as resetIdentity, except the new user gets the new identity
                // straight away.
                val envId = state.environment.envId
                val eventProps = state.environment.propertiesMap.toMutableMap()
                val lastObservedVersion = state.environment.lastObservedVersion

                // Reset the user by creating a brand-new environment
                state.clearEnvironment()

                state.environment = EnvironmentState.newBuilder().apply {
                    setEnvId(envId)
                    setLastObservedVersion(lastObservedVersion)
                    if (!state.options.clearEventPropertiesOnNewUser) {
                        putAllProperties(eventProps)
                    }
                }.build()

                // Create a new user
                createNewUser(state, outcomes, identity)

                // Create a new session
                createNewSession(state, outcomes, timestamp, infoBuilder)
            } else {
                // Assign an identity to the current user
                setIdentity(state, outcomes, identity)

                // Create a new session or extend the existing session
                createNewSessionOrExtendExisting(state, outcomes, timestamp)
            }

            outcomes
        }
    }

    /**
     * Merges properties into the environment. Existing keys are overwritten, and the change is
     * saved by updateState.
     */
    fun addEventProperties(sanitizedProperties: Map<String, String>): UpdateResults {
        return updateState { state ->
            val outcomes = Outcomes()

            if (state == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not add event properties.")
                return@updateState outcomes
            }

            // Add the event properties to the environment proto
            performStateUpdate(state) { environmentBuilder, _ ->
                environmentBuilder.putAllProperties(sanitizedProperties)
            }

            outcomes
        }
    }

    fun removeEventProperty(name: String): UpdateResults {
        return updateState { state ->
            val outcomes = Outcomes()

            if (state == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not remove event property: $name.")
                return@updateState outcomes
            }

            // Remove the event property from the environment proto
            performStateUpdate(state) { environmentBuilder, _ ->
                environmentBuilder.removeProperties(name)
            }

            outcomes
        }
    }

    fun clearEventProperties(): UpdateResults {
        return updateState { state ->
            val outcomes = Outcomes()

            if (state == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not clear event properties.")
                return@updateState outcomes
            }

            // Clear the event properties from the environment proto
            performStateUpdate(state) { environmentBuilder, _ ->
                environmentBuilder.clearProperties()
            }

            outcomes
        }
    }

    /**
     * If the expiration is earlier than the timestamp, the session is replaced. Example:
     * expiration 1000, timestamp 1001 gives a new session; timestamp 1000 counts as live and is
     * extended when allowed.
     */
    private fun createNewSessionOrExtendExisting(state: State, outcomes: Outcomes, timestamp: Date, extendIfNotExpired: Boolean = true, fromContentsquare: Boolean = false) {
        if (state.environment.sessionExpirationDate < timestamp.time) {
            createNewSession(state, outcomes, timestamp, infoBuilder, fromContentsquare)
        } else if (extendIfNotExpired) {
            extendSession(state, timestamp, outcomes, infoBuilder)
        }
    }

    /**
     * Copies only three fields, so versionCheckPerformed keeps its current value.
     */
    internal fun overrideStateTestingOnly(state: State) {
        _current.environment = state.environment
        _current.options = state.options
        _current.lastPageviewInfo = state.lastPageviewInfo
    }

    /**
     * Dropping the cache entry makes the next updateState save this environment again and the next
     * load read from the store.
     */
    internal fun removeStateEnvironmentFromMemory(state: State) {
        loadedEnvironments.remove(state.environment.envId)
    }

    companion object {
        /**
         * Used when no positive provider timeout is set.
         */
        private const val DEFAULT_SESSION_TIMEOUT = 300_000L // 5 minutes
        private const val HEAPJS_SESSION_TIMEOUT = 1_800_000L // 30 minutes
        private const val LONG_SESSION_TIMEOUT = 86_400_000L // 24 hours

        /**
         * Shared by every instance. It is read on each extension, so a change applies to the next
         * extension.
         */
        internal var sessionTimeoutProvider: SessionTimeoutProvider? = null

        /**
         * A null provider, a null timeout or a value of zero or less all fall back to 300000 ms.
         */
        internal fun getResolvedDefaultSessionTimeout(): Long {
            return sessionTimeoutProvider?.sessionTimeout?.takeIf { it > 0 } ?: DEFAULT_SESSION_TIMEOUT
        }

        /**
         * A fresh random UUID always replaces the user ID, and any old identity is cleared. The
         * identity can only be set after that, because setIdentity needs a user ID.
         */
        private fun createNewUser(state: State, outcomes: Outcomes, identity: String? = null) {
            performStateUpdate(state) { environmentBuilder, _ ->
                environmentBuilder.clearIdentity()
                environmentBuilder.setUserId(UUID.randomUUID().toString())
            }

            outcomes.userCreated = true

            if (identity != null) setIdentity(state, outcomes, identity)
        }

        /**
         * Clearing the active session makes hasActiveSession false, so extendSession does nothing
         * until a new session is created.
         */
        private fun createDummySession(state: State) {
            // Create a dummy session. Useful to have the active session ID empty in certain cases.
            performStateUpdate(state) { environmentBuilder, _ ->
                environmentBuilder.clearActiveSession()
            }
        }

        // A wrapper function to catch changes in the version of the app and report them in the outcomes.
        private fun detectVersionChange(state: State, outcomes: Outcomes, fn: () -> Unit) {
            // Once the check has run for this state, later edits are applied without comparing
            // versions.
            if (state.versionCheckPerformed) {
                fn()
            } else {
                // An absent version is taken as null. Example: no stored version and a wrapped
                // edit that sets one gives versionChanged true with lastObservedVersion null in
                // outcomes.
                val previousVersion = if (state.environment.hasLastObservedVersion()) state.environment.lastObservedVersion else null

                fn()

                if (state.environment.lastObservedVersion != previousVersion) {
                    outcomes.versionChanged = true
                    outcomes.lastObservedVersion = previousVersion
                    HeapLogger.debug("Version change detected from $previousVersion to ${state.environment.lastObservedVersion}.")
                }

                // Set whether or not a change was found, so each state reports at most one change
                // until the flag is reset.
                state.versionCheckPerformed = true
            }
        }

        /**
         * Takes the session from initialSessionMetadata, with an empty ID if it has none, and
         * gives it a fixed 24-hour expiration. Unlike createNewSession, it keeps the last pageview
         * and doesn't call extendSession.
         */
        private fun resumeLongSession(
            state: State,
            outcomes: Outcomes,
            timestamp: Date,
            infoBuilder: InfoBuilder,
            fromContentsquare: Boolean = false,
        ) {
            detectVersionChange(
                state,
                outcomes,
                {
                    val initialSessionMetadata = state.options.initialSessionMetadata
                    performStateUpdate(state) { environmentBuilder, _ ->
                        environmentBuilder.clearActiveSession()
                        // The session is cleared first, so the rebuilt session carries only the
                        // ID.
                        environmentBuilder.setActiveSession(
                            environmentBuilder.activeSession.toBuilder().setId(initialSessionMetadata?.sessionId ?: ""),
                        )
                        environmentBuilder.setSessionExpirationDate(timestamp.time + LONG_SESSION_TIMEOUT)
                        environmentBuilder.setLastObservedVersion(infoBuilder.applicationInfo)
                    }
                },
            )

            HeapLogger.debug("Resumed session from metadata with ID: ${state.environment.activeSession.id}.")

            outcomes.sessionCreated = true
            outcomes.sessionResumed = true
            outcomes.sessionComesFromContentsquare = fromContentsquare
        }

        /**
         * Replaces the active session with one that has a new UUID, clears the last pageview, and
         * then extends it. Because expiration is first set to the timestamp itself, the extension
         * below always raises it while the resolved timeout is positive.
         */
        private fun createNewSession(
            state: State,
            outcomes: Outcomes,
            timestamp: Date,
            infoBuilder: InfoBuilder,
            fromContentsquare: Boolean = false,
        ) {
            // Clear the active session ID and info params and create a new session
            detectVersionChange(
                state,
                outcomes,
                {
                    performStateUpdate(state) { environmentBuilder, lastPageviewInfoBuilder ->
                        environmentBuilder.clearActiveSession()
                        environmentBuilder.setActiveSession(
                            environmentBuilder.activeSession.toBuilder().setId(UUID.randomUUID().toString()),
                        )
                        // A placeholder that extendSession replaces right away. Example: timestamp
                        // T gives T, then T plus 300000 with the default timeout.
                        environmentBuilder.setSessionExpirationDate(timestamp.time)
                        environmentBuilder.setLastObservedVersion(infoBuilder.applicationInfo)
                        lastPageviewInfoBuilder.clear()
                    }
                },
            )

            HeapLogger.debug("Started new session with ID: ${state.environment.activeSession.id}.")

            outcomes.sessionCreated = true
            // Set after the version-wrapped edit, so versionChanged and these flags can appear
            // together in one outcome.
            outcomes.sessionComesFromContentsquare = fromContentsquare

            // Extend the new session by the default session timeout
            extendSession(state, timestamp, outcomes, infoBuilder)
        }

        /**
         * Only ever moves the expiration later. A session without an active entry, such as a dummy
         * session, is left as it is.
         */
        private fun extendSession(
            state: State,
            timestamp: Date,
            outcomes: Outcomes,
            infoBuilder: InfoBuilder,
            preferredExpirationDate: Date? = null,
        ) {
            if (!state.environment.hasActiveSession()) {
                HeapLogger.trace("No active session found in environment. Session will not be extended.")
                return
            }

            // With a preferred date, the target is the middle of three values, which clamps the
            // preferred date between the default target and T plus 30 minutes.
            val targetExpirationDate = if (preferredExpirationDate != null) {
                val defaultTargetExpirationDate = timestamp.time + getResolvedDefaultSessionTimeout()
                // Example with T and the 5-minute default: preferred T+10min gives T+10min,
                // preferred T+60min gives T+30min, and preferred T gives T+5min.
                listOf(defaultTargetExpirationDate, preferredExpirationDate.time, timestamp.time + HEAPJS_SESSION_TIMEOUT)
                    .sorted()[1]
            } else {
                timestamp.time + getResolvedDefaultSessionTimeout()
            }

            // A target at or before the current expiration leaves the session as it is, so neither
            // the expiration nor the version is written.
            if (state.environment.sessionExpirationDate < targetExpirationDate) {
                detectVersionChange(
                    state,
                    outcomes,
                    {
                        performStateUpdate(state) { environmentBuilder, _ ->
                            environmentBuilder.setSessionExpirationDate(targetExpirationDate)
                            environmentBuilder.setLastObservedVersion(infoBuilder.applicationInfo)
                        }
                    },
                )
            }
        }

        /**
         * Replaces the last pageview completely. Null arguments leave their fields unset rather
         * than keeping older values.
         */
        private fun updateLastPageview(
            state: State,
            outcomes: Outcomes,
            pageviewSourceProperties: Map<String, String>,
            pageviewProperties: Map<String, String>,
            componentOrClassName: String?,
            title: String?,
            uri: URI?,
            timestamp: Date,
        ) {
            // The environment builder is unused, but performStateUpdate still rebuilds the
            // environment from it, unchanged.
            performStateUpdate(state) { _, lastPageviewInfoBuilder ->
                lastPageviewInfoBuilder.clear()
                componentOrClassName?.let { lastPageviewInfoBuilder.setComponentOrClassName(it) }
                title?.let { lastPageviewInfoBuilder.setTitle(it) }
                uri?.let { lastPageviewInfoBuilder.setUrl(it.toString()) }
                lastPageviewInfoBuilder.putAllSourceProperties(pageviewSourceProperties)
                lastPageviewInfoBuilder.putAllProperties(pageviewProperties)
            }

            outcomes.sourcePageviewTracked = true
        }

        /**
         * Needs a user ID. Without one, no identity is stored and identitySet stays false.
         */
        private fun setIdentity(state: State, outcomes: Outcomes, identity: String) {
            if (!state.environment.hasUserId()) {
                HeapLogger.trace("No active user ID found. Identity will not be set.")
                return
            }

            performStateUpdate(state) { environmentBuilder, _ ->
                environmentBuilder.setIdentity(identity)
            }

            outcomes.identitySet = true
        }

        /**
         * Perform a [updater] lambda to modify the [EnvironmentState] returned from [State].
         */
        private fun performStateUpdate(
            state: State,
            updater: (
                EnvironmentState.Builder,
                PageviewInfo.Builder,
            ) -> Unit,
        ) {
            // Both builders start from the current state, so the updater may edit either one
            // without losing the other.
            val environmentStateBuilder = state.environment.toBuilder()
            val lastPageviewInfoBuilder = state.lastPageviewInfo.toBuilder()

            // Edits made by the updater only reach the state when the builders are built below.
            updater(environmentStateBuilder, lastPageviewInfoBuilder)

            // Both protos are always written back, even when the updater changed only one.
            state.environment = environmentStateBuilder.build()
            state.lastPageviewInfo = lastPageviewInfoBuilder.build()
        }
    }
}
