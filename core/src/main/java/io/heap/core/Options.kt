/*
 * Holds the SDK's configuration as an immutable value that checks its numeric settings in its init
 * block, so an out-of-range value throws IllegalArgumentException when the object is constructed.
 * Values arrive either through the constructor's defaulted parameters or through the mutable
 * Builder, whose build passes every field to that same constructor. The companion object's
 * defaults are used in three places: the constructor defaults, the Builder's starting field
 * values, and the comparisons in toMap. toMap then turns only the non-default settings into a
 * string-keyed map. Builder setters can be called in any order, and nothing is checked until
 * build.
 */
package io.heap.core

import io.heap.core.api.model.SessionMetadata
import io.heap.core.logs.HeapLogger
import java.net.URI
import java.net.URISyntaxException

data class Options @JvmOverloads
                    constructor(val baseUri: URI = DEFAULT_URI,
                                val uploadInterval: Double = DEFAULT_UPLOAD_INTERVAL,
                                val captureAdvertiserId: Boolean = DEFAULT_CAPTURE_AD_ID,
                                val disableInteractionTextCapture: Boolean =
                                        DEFAULT_DISABLE_INTERACTION_TEXT_CAPTURE,
                                @Deprecated(message =
                                    "startSessionImmediately is deprecated and will be removed" +
                                        " in version 0.9.0. To start a session immediately, " +
                                        "call Heap.fetchSessionId() immediately after " +
                                        "Heap.startRecording().",
                                    level = DeprecationLevel.WARNING)
                                val startSessionImmediately: Boolean =
                                        DEFAULT_START_SESSION_IMMEDIATELY,
                                val disableInteractionAccessibilityLabelCapture:
                                        Boolean = DEFAULT_DISABLE_INTERACTION_ACCESSIBILITY_LABEL_CAPTURE,
                                val captureVendorId: Boolean = DEFAULT_CAPTURE_VENDOR_ID,
                                val messageBatchMessageLimit: Int = DEFAULT_MESSAGE_BATCH_MESSAGE_LIMIT,
                                val clearEventPropertiesOnNewUser: Boolean =
                                        DEFAULT_CLEAR_EVENT_PROPERTIES_ON_NEW_USER,
                                val disablePageviewAutocapture: Boolean =
                                        DEFAULT_DISABLE_PAGEVIEW_AUTOCAPTURE,
                                val restorePreviousSession: Boolean = DEFAULT_RESTORE_PREVIOUS_SESSION,
                                val pruningLookBackWindow: Int = DEFAULT_PRUNING_LOOK_BACK_WINDOW,
                                val maximumDatabaseSize: Long = DEFAULT_MAXIMUM_DATABASE_SIZE,
                                val initialSessionMetadata:
                                        SessionMetadata? = DEFAULT_INITIAL_SESSION_METADATA,
                                val maximumBatchCountPerUpload: Int =
                                                DEFAULT_MAXIMUM_BATCH_COUNT_PER_UPLOAD ) {

    // These checks run for every construction, whether direct or through Builder.build, so no
    // Options instance can hold values outside these ranges.
    init {
        // Rejects zero and negative intervals.
        if (uploadInterval <= 0) {
            throw IllegalArgumentException(
                    "uploadInterval must be greater than 0!")
        }

        // Rejects zero and negative limits, so 1 is the smallest limit accepted.
        if (messageBatchMessageLimit <= 0) {
            throw IllegalArgumentException(
                    "messageBatchMessageLimit must be greater than 0!")
        }
        // Accepted range is 1 to 30 inclusive, so 30 passes and both 0 and 31 throw.
        if (pruningLookBackWindow <= 0 || pruningLookBackWindow > 30 ) {
            throw IllegalArgumentException("pruningLookBackWindow must be greater than " +
                    "0 days and less than 30 days")
        }
        // The default of -1 skips the size floor. Any other value, including 0 or other negatives,
        // must be at least MINIMUM_DATABASE_SIZE (200 * 1024 = 204800 bytes), so 204799 throws and
        // 204800 passes.
        if (maximumDatabaseSize != DEFAULT_MAXIMUM_DATABASE_SIZE && maximumDatabaseSize < MINIMUM_DATABASE_SIZE) {
            throw IllegalArgumentException("maximumDatabaseSize must be greater than 200KB if set.")
        }
        // Rejects zero and negative counts.
        if (maximumBatchCountPerUpload <= 0 ) {
            throw IllegalArgumentException("maximumBatchCountPerUpload must be greater than 0!")
        }

    }

    // Builds a map holding only the options that differ from their defaults, so an all-default
    // Options yields an empty map. initialSessionMetadata is never included. LinkedHashMap keeps
    // the insertion order below, and the result is returned as a read-only copy.
    fun toMap(): Map<String, Any> {
        val result = LinkedHashMap<String, Any>()
        // The map key is "baseUrl", while the property is baseUri. The URI overload of setIfSet is
        // chosen here, so the value is stored as a String.
        setIfSet(result, "baseUrl", baseUri, DEFAULT_URI)
        // Example: Options(uploadInterval = 30.0) yields a map with the single entry
        // "uploadInterval" to 30.0. Every other setting equals its default and is left out.
        setIfSet(result, "uploadInterval", uploadInterval, DEFAULT_UPLOAD_INTERVAL)
        setIfSet(result, "captureAdvertiserId", captureAdvertiserId, DEFAULT_CAPTURE_AD_ID)
        setIfSet(result, "disableInteractionTextCapture",
                disableInteractionTextCapture, DEFAULT_DISABLE_INTERACTION_TEXT_CAPTURE)
        // The deprecated property is still read and written to the map whenever it is true,
        // because its default is false.
        setIfSet(result, "startSessionImmediately",
                startSessionImmediately, DEFAULT_START_SESSION_IMMEDIATELY)
        setIfSet(result, "disableInteractionAccessibilityLabelCapture",
                disableInteractionAccessibilityLabelCapture,
                DEFAULT_DISABLE_INTERACTION_ACCESSIBILITY_LABEL_CAPTURE)
        setIfSet(result, "captureVendorId", captureVendorId, DEFAULT_CAPTURE_VENDOR_ID)
        setIfSet(result, "messageBatchMessageLimit",
                messageBatchMessageLimit, DEFAULT_MESSAGE_BATCH_MESSAGE_LIMIT)
        setIfSet(result, "clearEventPropertiesOnNewUser",
                clearEventPropertiesOnNewUser, DEFAULT_CLEAR_EVENT_PROPERTIES_ON_NEW_USER)
        setIfSet(result, "disablePageviewAutocapture",
                disablePageviewAutocapture, DEFAULT_DISABLE_PAGEVIEW_AUTOCAPTURE)
        // The map key is "resumePreviousSession", not the property name restorePreviousSession.
        // Anything that reads this map must use the key written here.
        setIfSet(result, "resumePreviousSession",
                restorePreviousSession, DEFAULT_RESTORE_PREVIOUS_SESSION)
        // Any valid non-default value (1 to 5 or 7 to 30) is written. The default of 6 is left
        // out.
        setIfSet(result, "pruningLookBackWindow",
                pruningLookBackWindow, DEFAULT_PRUNING_LOOK_BACK_WINDOW)
        // The -1 sentinel never appears in the map. Any value that passed init is at least 204800
        // and is written as a Long.
        setIfSet(result, "maximumDatabaseSize",
                maximumDatabaseSize, DEFAULT_MAXIMUM_DATABASE_SIZE)
        // initialSessionMetadata is not written, so two Options that differ only in that field are
        // unequal yet give identical maps.
        setIfSet(result, "maximumBatchCountPerUpload",
                maximumBatchCountPerUpload, DEFAULT_MAXIMUM_BATCH_COUNT_PER_UPLOAD)
        return result.toMap()
    }

    // Changing a constant here changes the constructor default, the Builder's starting value and
    // the toMap baseline together. A default that breaks an init rule would make Options() and
    // Builder().build() throw.
    companion object {
        /**
         * Built once when the companion is initialized. toMap compares against it with URI
         * equality, so a custom URI equal to it is treated as unset.
         */
        val DEFAULT_URI = URI("https://mh.bf.contentsquare.net")
        /**
         * Must stay above 0, or default construction fails the init check.
         */
        const val DEFAULT_UPLOAD_INTERVAL = 15.0
        const val DEFAULT_CAPTURE_AD_ID = false
        const val DEFAULT_DISABLE_INTERACTION_TEXT_CAPTURE = false
        const val DEFAULT_START_SESSION_IMMEDIATELY = false
        const val DEFAULT_DISABLE_INTERACTION_ACCESSIBILITY_LABEL_CAPTURE = false
        const val DEFAULT_CAPTURE_VENDOR_ID = false
        /**
         * Must stay above 0 to pass the init check. The same rule applies to
         * DEFAULT_MAXIMUM_BATCH_COUNT_PER_UPLOAD.
         */
        const val DEFAULT_MESSAGE_BATCH_MESSAGE_LIMIT = 100
        const val DEFAULT_CLEAR_EVENT_PROPERTIES_ON_NEW_USER = false
        const val DEFAULT_DISABLE_PAGEVIEW_AUTOCAPTURE = false
        const val DEFAULT_RESTORE_PREVIOUS_SESSION = false
        /**
         * Must stay within the 1..30 range enforced in init, or default construction throws.
         */
        const val DEFAULT_PRUNING_LOOK_BACK_WINDOW = 6
        /**
         * Sentinel value that the init block exempts from the MINIMUM_DATABASE_SIZE check.
         */
        const val DEFAULT_MAXIMUM_DATABASE_SIZE: Long = -1
        /**
         * null means no initial session metadata is supplied.
         */
        val DEFAULT_INITIAL_SESSION_METADATA: SessionMetadata? = null
        /**
         * Must stay above 0 to pass the init check.
         */
        const val DEFAULT_MAXIMUM_BATCH_COUNT_PER_UPLOAD = 5

        /**
         * Floor for maximumDatabaseSize in bytes: 200 * 1024 = 204800.
         */
        private const val MINIMUM_DATABASE_SIZE = 200L * 1024

        /**
         * Compares with URI equality and stores the URI as its string form rather than the URI
         * object.
         */
        private fun setIfSet(result: MutableMap<String, Any>, key: String, value: URI, default: URI) {
            // Uses URI.equals, not string comparison, to decide whether the value differs from the
            // default.
            if (value != default) {
                result[key] = value.toString()
            }
        }

        /**
         * Compares with exact Double equality, so a value such as 15.0000001 counts as set and is
         * written to the map.
         */
        private fun setIfSet(result: MutableMap<String, Any>, key: String, value: Double, default: Double) {
            if (value != default) {
                result[key] = value
            }
        }

        /**
         * Overload resolution picks this version for Int properties. The value is boxed into the
         * map as an Int.
         */
        private fun setIfSet(result: MutableMap<String, Any>, key: String, value: Int, default: Int) {
            if (value != default) {
                result[key] = value
            }
        }

        /**
         * For the Boolean options the defaults here are all false, so an entry is written only
         * when the option is true.
         */
        private fun setIfSet(result: MutableMap<String, Any>, key: String, value: Boolean, default: Boolean) {
            if (value != default) {
                result[key] = value
            }
        }

        /**
         * Kept separate from the Int overload because maximumDatabaseSize and its default are
         * Long. The value is stored boxed as a Long, so readers must not cast it to Int.
         */
        private fun setIfSet(result: MutableMap<String, Any>, key: String, value: Long, default: Long) {
            if (value != default) {
                result[key] = value
            }
        }
    }

    // Every field starts at the same default as the matching constructor parameter, so build()
    // with no setters called yields an all-default Options.
    class Builder {
        /**
         * Field types are inferred from the constants. maximumDatabaseSize is Long because its
         * constant is declared Long, and initialSessionMetadata is nullable because its default is
         * declared SessionMetadata?.
         */
        private var baseUri =
                DEFAULT_URI
        private var uploadInterval =
                DEFAULT_UPLOAD_INTERVAL
        private var captureAdvertiserId =
                DEFAULT_CAPTURE_AD_ID
        private var disableInteractionTextCapture =
                DEFAULT_DISABLE_INTERACTION_TEXT_CAPTURE
        private var startSessionImmediately =
                DEFAULT_START_SESSION_IMMEDIATELY
        private var disableInteractionAccessibilityLabelCapture =
                DEFAULT_DISABLE_INTERACTION_ACCESSIBILITY_LABEL_CAPTURE
        private var captureVendorId =
                DEFAULT_CAPTURE_VENDOR_ID
        private var messageBatchMessageLimit =
                DEFAULT_MESSAGE_BATCH_MESSAGE_LIMIT
        private var clearEventPropertiesOnNewUser =
                DEFAULT_CLEAR_EVENT_PROPERTIES_ON_NEW_USER
        private var disablePageviewAutocapture =
                DEFAULT_DISABLE_PAGEVIEW_AUTOCAPTURE
        private var restorePreviousSession =
                DEFAULT_RESTORE_PREVIOUS_SESSION
        private var pruningLookBackWindow =
                DEFAULT_PRUNING_LOOK_BACK_WINDOW
        private var maximumDatabaseSize =
                DEFAULT_MAXIMUM_DATABASE_SIZE
        private var initialSessionMetadata =
                DEFAULT_INITIAL_SESSION_METADATA
        private var maximumBatchCountPerUpload =
                DEFAULT_MAXIMUM_BATCH_COUNT_PER_UPLOAD

        /**
         * This setter does no parsing or checking, so any URI object is stored as given.
         */
        fun setBaseUri(baseUri: URI): Builder {
            this.baseUri = baseUri
            return this
        }

        /**
         * A string that fails to parse does not throw. The failure is logged at debug level and
         * baseUri is reset to DEFAULT_URI, which replaces any URI set earlier on this builder.
         */
        fun setBaseUri(baseUri: String): Builder {
            // The parse happens here, when the setter is called, not in build. The outcome of the
            // last setBaseUri call is what build uses.
            try {
                this.baseUri = URI(baseUri)
            } catch (e: URISyntaxException) {
                HeapLogger.debug("Failed to parse custom base URI. Data will be sent to the default Heap API endpoint.", null, e)
                this.baseUri =
                        DEFAULT_URI
            }
            return this
        }

        /**
         * Values such as 0 or a negative number are stored as given and throw only when build
         * runs.
         */
        fun setUploadInterval(uploadInterval: Double): Builder {
            this.uploadInterval = uploadInterval
            return this
        }

        fun setShouldCaptureAdvertiserId(captureAdvertiserId: Boolean): Builder {
            this.captureAdvertiserId = captureAdvertiserId
            return this
        }

        fun setShouldDisableInteractionTextCapture(disableInteractionTextCapture: Boolean): Builder {
            this.disableInteractionTextCapture = disableInteractionTextCapture
            return this
        }

        @Deprecated(message =
            "startSessionImmediately is deprecated and will be removed" +
                    " in version 0.9.0. To start a session immediately, " +
                    "call Heap.fetchSessionId() immediately after " +
                    "Heap.startRecording().", level = DeprecationLevel.WARNING)
        /**
         * Still stores the value, and build passes it on, so the deprecation affects only compiler
         * warnings for callers.
         */
        fun setShouldStartSessionImmediately(startSessionImmediately: Boolean): Builder {
            this.startSessionImmediately = startSessionImmediately
            return this
        }

        fun setShouldDisableInteractionAccessibilityLabelCapture(
                disableInteractionAccessibilityLabelCapture: Boolean): Builder {
            this.disableInteractionAccessibilityLabelCapture = disableInteractionAccessibilityLabelCapture
            return this
        }

        fun setShouldCaptureVendorId(captureVendorId: Boolean): Builder {
            this.captureVendorId = captureVendorId
            return this
        }

        /**
         * Any Int is stored. Values of 0 or less throw at build.
         */
        fun setMessageBatchMessageLimit(messageBatchMessageLimit: Int): Builder {
            this.messageBatchMessageLimit = messageBatchMessageLimit
            return this
        }

        fun setShouldClearEventPropertiesOnNewUser(clearEventPropertiesOnNewUser: Boolean): Builder {
            this.clearEventPropertiesOnNewUser = clearEventPropertiesOnNewUser
            return this
        }

        fun setShouldDisablePageviewAutocapture(disablePageviewAutocapture: Boolean): Builder {
            this.disablePageviewAutocapture = disablePageviewAutocapture
            return this
        }

        /**
         * The value ends up in the map under "resumePreviousSession".
         */
        fun setShouldRestorePreviousSession(restorePreviousSession: Boolean): Builder {
            this.restorePreviousSession = restorePreviousSession
            return this
        }

        /**
         * Values outside 1 to 30 are kept here and rejected by init at build time.
         */
        fun setPruningLookBackWindow(pruningLookBackWindow: Int): Builder {
            this.pruningLookBackWindow = pruningLookBackWindow
            return this
        }

        /**
         * Passing -1 restores the unlimited default. Other values below 204800 throw at build.
         */
        fun setMaximumDatabaseSize(maximumDatabaseSize: Long): Builder {
            this.maximumDatabaseSize = maximumDatabaseSize
            return this
        }


        /**
         * Passing null clears any metadata set earlier.
         */
        fun setInitialSessionMetadata(initialSessionMetadata: SessionMetadata?): Builder {
            this.initialSessionMetadata = initialSessionMetadata
            return this
        }

        /**
         * Convenience overload that builds the SessionMetadata from its parts. identity may be
         * null.
         */
        fun setInitialSessionMetadata(sessionId: String, userId: String, identity: String?): Builder {
            // Replaces any metadata set earlier, including a value from the other overload,
            // because both overloads write the same field.
            this.initialSessionMetadata = SessionMetadata(sessionId, userId, identity)
            return this
        }

        /**
         * Values of 0 or less are stored and only rejected when build constructs Options.
         */
        fun setMaximumBatchCountPerUpload(maximumBatchCountPerUpload:Int): Builder {
            this.maximumBatchCountPerUpload = maximumBatchCountPerUpload
            return this
        }

        /**
         * The setters do no validation, so out-of-range values only surface here as
         * IllegalArgumentException from Options' init block.
         */
        fun build(): Options {
            // Named arguments mean reordering the constructor parameters cannot silently swap
            // values of the same type. All 15 fields are passed, so none of the constructor
            // defaults apply here. The builder stays usable after build, and each call creates a
            // new Options from the current fields, so later setter calls do not affect instances
            // already built.
            return Options(
                    baseUri = baseUri,
                    uploadInterval = uploadInterval,
                    captureAdvertiserId = captureAdvertiserId,
                    disableInteractionTextCapture = disableInteractionTextCapture,
                    startSessionImmediately = startSessionImmediately,
                    disableInteractionAccessibilityLabelCapture =
                        disableInteractionAccessibilityLabelCapture,
                    captureVendorId = captureVendorId,
                    messageBatchMessageLimit = messageBatchMessageLimit,
                    clearEventPropertiesOnNewUser = clearEventPropertiesOnNewUser,
                    disablePageviewAutocapture = disablePageviewAutocapture,
                    restorePreviousSession = restorePreviousSession,
                    pruningLookBackWindow = pruningLookBackWindow,
                    maximumDatabaseSize = maximumDatabaseSize,
                    initialSessionMetadata = initialSessionMetadata,
                    maximumBatchCountPerUpload = maximumBatchCountPerUpload
            )
        }
    }
}
