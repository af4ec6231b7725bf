/*
 * Keeps the SDK's recording state (environment, options, last and unattributed pageviews) in one
 * mutable State and changes it only through updateState, which runs a mutation, snapshots the
 * result and persists the environment when it has changed. Public operations such as start, stop,
 * trackSourcePageview, identify and the event-property calls each pass a lambda that returns early
 * when the state equals State.EMPTY or the input is rejected, then reports what happened through
 * an Outcomes object. The companion's State extensions do the session, user, identity and pageview
 * work, and every one of them writes through performStateUpdate. start must run with a non-empty
 * environment ID before the other operations can change anything.
 */
package io.heap.core.state

import com.google.protobuf.Timestamp
import io.heap.core.Options
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.contract.StateStoreService
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.PageviewInfo
import io.heap.core.common.proto.TrackProtos.SessionInfo
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.toValueMap
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State
import io.heap.core.state.model.UpdateResults
import java.util.Date

class StateManager(
    private val stateStoreService: StateStoreService,
    private val infoBuilder: InfoBuilder
) {
    /**
     * Caches the last environment saved or loaded for each ID, so unchanged environments are not
     * saved again and a restart can read from memory before asking the store.
     */
    private val loadedEnvironments = mutableMapOf<String, EnvironmentState>()
    /**
     * This is a copy, so in-place mutations never touch the shared EMPTY instance that the
     * `== State.EMPTY` checks below compare against.
     */
    private val _current = State.EMPTY.copy()

    /**
     * Returns a copy, so callers cannot change the live state that later mutations work on.
     */
    fun currentState(): State = _current.copy()


    /**
     * The mutator changes _current in place; the copy taken afterwards is both the returned
     * snapshot and the value compared with the cache, so the store is written only when the
     * environment ID is non-empty and the environment differs from what was last cached for that
     * ID.
     */
    internal fun updateState(stateMutator: State.() -> Outcomes): UpdateResults {
        val outcomes = _current.stateMutator()
        val current = _current.copy()

        val envId = current.environment.envId
        if (envId.isNotEmpty() && loadedEnvironments[current.environment.envId] != current.environment) {
            loadedEnvironments[current.environment.envId] = current.environment
            stateStoreService.saveEnvironmentState(current.environment)
        }
        return UpdateResults(current, outcomes)
    }

    /**
     * The store may return null for an unknown ID, which start handles by building a fresh
     * environment.
     */
    private fun loadEnvironmentState(environmentId: String) =
        loadedEnvironments[environmentId] ?: stateStoreService.loadEnvironmentState(environmentId)

    fun start(environmentId: String, sanitizedOptions: Options, timestamp: Date): UpdateResults =
        updateState outcomes@ {
            val outcomes = Outcomes()
            if (environmentId.isEmpty()) {
                HeapLogger.debug("Empty environment ID. Recording will not proceed.")
                return@outcomes outcomes
            }
            // A repeated call with the same environment ID and equal options leaves the session
            // and user untouched.
            if (environmentId == environment.envId && sanitizedOptions == options) {
                HeapLogger.debug("startRecording called with same environment ID and options. Ignoring duplicate start call.")
                return@outcomes outcomes
            }

            // remember the user ID and identity before the state is cleared
            val origEnvId = environment.envId
            // These are read before clear() because the restore steps below need the values from
            // before the reset.
            val origUserId = environment.userId
            val origIdentity = if (environment.hasIdentity()) environment.identity else null
            val origLastPageviewInfo = lastPageviewInfo

            clear()
            options = sanitizedOptions

            // restore any previously persisted state for the environmentId
            val environmentBuilder = loadEnvironmentState(environmentId)?.toBuilder()
                ?: EnvironmentState.newBuilder().setEnvId(environmentId)

            // keep the user ID and identity when restarting the same environment
            if (environmentId == origEnvId) {
                // Only a restart of the same environment keeps the in-memory user; switching
                // environments uses the persisted user, if any.
                environmentBuilder.userId = origUserId
                if (origIdentity != null) {
                    environmentBuilder.identity = origIdentity
                }
            }

            environment = environmentBuilder.build()

            // If neither the stored environment nor the restored values supplied a user ID, a
            // fresh anonymous user is created.
            if (!environment.hasUserId()) {
                createNewUser(outcomes)
            }

            // A real session starts right away if the options ask for it, or if the app is in the
            // foreground and the previous last pageview named a component or class; otherwise a
            // placeholder session is installed that expires at once.
            if (sanitizedOptions.startSessionImmediately ||
                (AppVisibilityManager.isInForeground() && origLastPageviewInfo.hasComponentOrClassName())
            ) {
                createNewSession(outcomes, timestamp, infoBuilder)
            } else {
                createDummySession()
            }

            HeapLogger.debug("Recording started with environment ID: $environmentId.")
            HeapLogger.debug("Recording started with options: $sanitizedOptions.")
            outcomes.recordingStarted = true
            outcomes
        }

    fun stop() = updateState {
        clear()
        val outcomes = Outcomes()
        outcomes.recordingStopped = true
        outcomes
    }

    fun trackSourcePageview(
        pageviewProperties: Map<String, String>,
        componentOrClassName: String?,
        title: String?,
        sourceLibraryName: String,
        timestamp: Date
    ) =
        updateState outcomes@ {
            val outcomes = Outcomes()
            if (this == State.EMPTY) {
                HeapLogger.debug("Heap.trackPageview was called before Heap.startRecording and will not be recorded. It is possible that the $sourceLibraryName library was not properly configured.")
                return@outcomes outcomes
            }

            // The session is renewed or extended before the pageview is written, so a pageview
            // after expiry belongs to the new session.
            createNewSessionOrExtendExisting(outcomes, timestamp)
            updateLastPageview(outcomes, pageviewProperties, componentOrClassName, title, timestamp)
            outcomes
        }

    fun renewExpiredSession(extendIfNotExpired: Boolean, timestamp: Date) =
        updateState outcomes@ {
            val outcomes = Outcomes()
            if (this == State.EMPTY) {
                HeapLogger.trace("No current environment loaded. New session will not be created.")
                return@outcomes outcomes
            }
            // With extendIfNotExpired false, a live session keeps its expiry and only an expired
            // one is replaced.
            createNewSessionOrExtendExisting(outcomes, timestamp, extendIfNotExpired)
            outcomes
        }

    fun extendSpecificSession(sessionId: String, preferredExpirationDate: Date, timestamp: Date) =
        updateState outcomes@ {
            val outcomes = Outcomes()
            // Requests for a session other than the active one are ignored.
            if (this == State.EMPTY || environment.activeSession.id != sessionId) {
                return@outcomes outcomes
            }

            val candidates = listOf(
                timestamp.time + HEAPJS_SESSION_TIMEOUT,
                preferredExpirationDate.time,
                timestamp.time + DEFAULT_SESSION_TIMEOUT
            )
            // Taking the middle of the three sorted values clamps the preferred time to between 5
            // and 30 minutes after the timestamp: preferred t+10 min gives t+10 min, t+1 h gives
            // t+30 min, and t gives t+5 min.
            val newExpirationTime = candidates.sorted()[1]

            performStateUpdate { _, _ ->
                sessionExpirationDate = newExpirationTime
            }
            outcomes
        }

    fun resetIdentity(timestamp: Date) =
        updateState outcomes@ {
            val outcomes = Outcomes()
            if (this == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not reset identity.")
                return@outcomes outcomes
            }
            val identity = if (environment.hasIdentity()) environment.identity else null
            // An anonymous user has nothing to reset, so the user and session stay as they are.
            if (identity.isNullOrEmpty()) {
                return@outcomes outcomes
            }

            val envId = environment.envId
            val previousVersion = environment.lastObservedVersion
            // Only the environment ID and the last observed version survive, so createNewSession
            // compares against the real previous version and does not report a spurious version
            // change.
            this.clearEnvironment()

            environment = EnvironmentState.newBuilder()
                .setEnvId(envId)
                .setLastObservedVersion(previousVersion)
                .build()

            createNewUser(outcomes)
            createNewSession(outcomes, timestamp, infoBuilder)
            outcomes
        }

    fun identify(identity: String, timestamp: Date) =
        updateState outcomes@ {
            val outcomes = Outcomes()
            if (identity.isEmpty()) {
                HeapLogger.debug("Invalid identity string. SDK will not set identity.")
                return@outcomes outcomes
            }
            if (this == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not set identity.")
                return@outcomes outcomes
            }
            // Identifying again with the current identity changes nothing.
            if (environment.identity == identity) {
                return@outcomes outcomes
            }

            val existingIdentity = if (environment.hasIdentity()) environment.identity else null
            // An anonymous user is kept and simply gains the identity, with the session extended
            // or renewed instead of replaced.
            if (existingIdentity.isNullOrEmpty()) {
                setIdentity(outcomes, identity)
                createNewSessionOrExtendExisting(outcomes, timestamp)
                return@outcomes outcomes
            }

            val envId = environment.envId
            val previousVersion = environment.lastObservedVersion
            // A different identity replaces the user: the environment is rebuilt as in
            // resetIdentity, and a new user carrying the identity and a new session follow.
            this.clearEnvironment()

            environment = EnvironmentState.newBuilder()
                .setEnvId(envId)
                .setLastObservedVersion(previousVersion)
                .build()

            createNewUser(outcomes, identity)
            createNewSession(outcomes, timestamp, infoBuilder)

            return@outcomes outcomes
        }

    fun addEventProperties(sanitizedProperties: Map<String, String>) =
        updateState outcomes@ {
            val outcomes = Outcomes()
            if (this == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not add event properties.")
                return@outcomes outcomes
            }
            performStateUpdate { _, _ ->
                putAllProperties(sanitizedProperties)
            }
            outcomes
        }

    fun removeEventProperty(name: String) =
        updateState outcomes@ {
            val outcomes = Outcomes()
            if (this == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not remove event property: $name.")
                return@outcomes outcomes
            }
            performStateUpdate { _, _ ->
                removeProperties(name)
            }
            outcomes
        }


    fun clearEventProperties() =
        updateState outcomes@ {
            val outcomes = Outcomes()
            if (this == State.EMPTY) {
                HeapLogger.debug("No current environment loaded. SDK will not clear event properties.")
                return@outcomes outcomes
            }
            performStateUpdate { _, _ ->
                clearProperties()
            }
            outcomes
        }

    private fun State.createNewSessionOrExtendExisting(
        outcomes: Outcomes,
        timestamp: Date,
        extendIfNotExpired: Boolean = true
    ) {
        // An expiry strictly before the timestamp means a new session; the placeholder session's
        // expiry of 0 therefore makes any later timestamp start a real session.
        if (environment.sessionExpirationDate < timestamp.time) {
            createNewSession(outcomes, timestamp, infoBuilder)
        } else if (extendIfNotExpired) {
            extendSession(timestamp)
        }
    }

    /**
     * Copies four fields of the given state into the live instance rather than replacing it.
     */
    internal fun overrideStateTestingOnly(state: State) {
        _current.environment = state.environment
        _current.options = state.options
        _current.unattributedPageviewInfo = state.unattributedPageviewInfo
        _current.lastPageviewInfo = state.lastPageviewInfo
    }

    companion object {
        /**
         * Five minutes in milliseconds, 300000; each extendSession pushes expiry this far past the
         * event time.
         */
        private const val DEFAULT_SESSION_TIMEOUT = 5 * 60 * 1000L

        /**
         * Thirty minutes in milliseconds, 1800000, used only as the upper bound in
         * extendSpecificSession.
         */
        private const val HEAPJS_SESSION_TIMEOUT = 30 * 60 * 1000L

        /**
         * A fresh random user ID comes with cleared identity and event properties; the identity is
         * set afterwards because setIdentity requires a user ID, which exists only once the update
         * above has run.
         */
        private fun State.createNewUser(outcomes: Outcomes, identity: String? = null) {
            performStateUpdate { _, _ ->
                userId = IdGenerator.randomID()
                clearIdentity()
                clearProperties()
            }

            outcomes.userCreated = true

            if (identity != null)
                setIdentity(outcomes, identity)
        }

        /**
         * The placeholder session has a fixed ID, an epoch start time and an expiry of 0, so it is
         * already expired for createNewSessionOrExtendExisting.
         */
        private fun State.createDummySession() = performStateUpdate { _, _ ->
            activeSession = SessionInfo.newBuilder()
                .setId("Not a real session")
                .setTime(buildTimeFromDate(Timestamp.newBuilder(), Date(0)))
                .build()

            sessionExpirationDate = 0
        }

        /**
         * Reads the version before the update, because the update overwrites it with the current
         * application info.
         */
        private fun State.createNewSession(outcomes: Outcomes, timestamp: Date, infoBuilder: InfoBuilder) {
            // store the previous version to detect a version change
            val previousVersion =
                if (environment.hasLastObservedVersion()) environment.lastObservedVersion
                else null

            // Both pageview builders are cleared, so no field of the old session's pageviews
            // remains.
            performStateUpdate { lastPageviewInfoBuilder, unattributedPageviewInfoBuilder ->
                activeSession = SessionInfo.newBuilder()
                    .setId(IdGenerator.randomID())
                    .setTime(buildTimeFromDate(Timestamp.newBuilder(), timestamp))
                    .build()

                // Records the current application info as the last observed version.
                lastObservedVersion = infoBuilder.applicationInfo

                // start a new last pageview and use it as the unattributed pageview
                lastPageviewInfoBuilder.clear().apply {
                    id = IdGenerator.randomID()
                    time = buildTimeFromDate(Timestamp.newBuilder(), timestamp)
                }
                // The unattributed pageview becomes an exact copy of the new session's starting
                // pageview.
                unattributedPageviewInfoBuilder.clear().mergeFrom(lastPageviewInfoBuilder.build())
            }

            // Proto getters return a default value rather than null, so when no version was
            // recorded before, this always reports a change with a null previous version.
            if (environment.lastObservedVersion != previousVersion) {
                outcomes.versionChanged = true
                outcomes.lastObservedVersion = previousVersion
                HeapLogger.debug("Version change detected from $previousVersion to ${environment.lastObservedVersion}.")
            }

            HeapLogger.debug("Started new session with ID: ${environment.activeSession.id}.")

            outcomes.sessionCreated = true
            // A new session starts with an expiry of the timestamp plus five minutes.
            extendSession(timestamp)
        }

        private fun State.extendSession(timestamp: Date) {
            // Without an active session the expiry is not moved.
            if (!environment.hasActiveSession()) {
                HeapLogger.trace("No active session found in environment. Session will not be extended.")
                return
            }

            HeapLogger.debug("Extended session with ID: ${environment.activeSession.id}.")
            performStateUpdate { _, _ ->
                sessionExpirationDate = timestamp.time + DEFAULT_SESSION_TIMEOUT
            }
        }

        private fun State.updateLastPageview(
            outcomes: Outcomes,
            pageviewProperties: Map<String, String>,
            componentOrClassName: String?,
            title: String?,
            timestamp: Date
        ) {
            performStateUpdate { lastPageviewInfoBuilder, _ ->
                lastPageviewInfoBuilder.clear()
                lastPageviewInfoBuilder.id = IdGenerator.randomID()
                lastPageviewInfoBuilder.time = buildTimeFromDate(Timestamp.newBuilder(), timestamp)
                componentOrClassName?.let { lastPageviewInfoBuilder.componentOrClassName = it }
                title?.let { lastPageviewInfoBuilder.title = it }
                lastPageviewInfoBuilder.putAllSourceProperties(pageviewProperties.toValueMap())
            }

            outcomes.sourcePageviewTracked = true
        }

        private fun State.setIdentity(outcomes: Outcomes, identity: String) {
            // Identity is only attached to an existing user ID; without one, neither the identity
            // nor the identitySet flag is set.
            if (!environment.hasUserId()) {
                HeapLogger.trace("No active user ID found. Identity will not be set.")
                return
            }

            performStateUpdate { _, _ ->
                this.identity = identity
            }

            outcomes.identitySet = true
        }

        /**
         * The updater's receiver is the environment builder, so unqualified setters in callers'
         * lambdas change the environment, while the two arguments are the last and unattributed
         * pageview builders.
         */
        private fun State.performStateUpdate(
            updater: EnvironmentState.Builder.(
                PageviewInfo.Builder,
                PageviewInfo.Builder
            ) -> Unit
        ) {
            // Builders are taken from the current values, and all three rebuilt results are
            // written back, even ones the updater left unchanged.
            val environmentBuilder = this.environment.toBuilder()
            val lastPageviewInfoBuilder = this.lastPageviewInfo.toBuilder()
            val unattributedPageviewInfoBuilder = this.unattributedPageviewInfo.toBuilder()
            environmentBuilder.updater(lastPageviewInfoBuilder, unattributedPageviewInfoBuilder)
            this.environment = environmentBuilder.build()
            this.lastPageviewInfo = lastPageviewInfoBuilder.build()
            this.unattributedPageviewInfo = unattributedPageviewInfoBuilder.build()
        }
    }
}
