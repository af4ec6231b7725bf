/*
 * Options holds the client's configuration as an immutable data class with a default for every
 * field. The nested Builder keeps the same values in mutable fields, seeded from the companion
 * defaults, and build() passes them to the constructor. Validation lives only in the init block,
 * so a bad upload interval given to the builder fails at build(), not when it is set. The String
 * overload of setBaseUri never throws on malformed input; it falls back to the default endpoint
 * instead.
 */
package io.heap.core

import io.heap.core.logs.HeapLogger
import java.net.URI
import java.net.URISyntaxException

/**
 * The [Options] class contains values used to configure the Heap
 * client.
 */

data class Options @JvmOverloads constructor(
    val baseUri: URI = DEFAULT_URI,
    val uploadInterval: Double = DEFAULT_UPLOAD_INTERVAL,
    val captureAdvertiserId: Boolean = DEFAULT_CAPTURE_AD_ID,
    val disableInteractionTextCapture: Boolean = DEFAULT_DISABLE_INTERACTION_TEXT_CAPTURE,
    val startSessionImmediately: Boolean = DEFAULT_START_SESSION_IMMEDIATELY,
    val disableInteractionAccessibilityLabelCapture: Boolean = DEFAULT_DISABLE_INTERACTION_ACCESSIBILITY_LABEL_CAPTURE,
) {
    companion object {
        /**
         * Shared by the constructor default, the builder's initial value and the fallback for an
         * unparsable base URI string.
         */
        val DEFAULT_URI = URI("https://c.us.heap-api.com")
        /**
         * Must stay above zero, or even a default-constructed Options would fail the init check.
         */
        const val DEFAULT_UPLOAD_INTERVAL = 15.0
        const val DEFAULT_CAPTURE_AD_ID = false
        const val DEFAULT_DISABLE_INTERACTION_TEXT_CAPTURE = false
        const val DEFAULT_START_SESSION_IMMEDIATELY = false
        const val DEFAULT_DISABLE_INTERACTION_ACCESSIBILITY_LABEL_CAPTURE = false
    }

    init {
        // Runs for every construction path, including build() and data-class copy(). For example,
        // 0.0 or -5.0 throw here, while 0.5 passes.
        if (uploadInterval <= 0) {
            throw IllegalArgumentException("uploadInterval must be greater than 0!")
        }
    }

    /**
     * Builder class that can be used to construct an [Options]
     * instance.
     */

    class Builder {
        /**
         * These start at the same companion defaults as the constructor parameters, so a builder
         * with no setters called yields an instance equal to Options().
         */
        private var baseUri: URI = DEFAULT_URI
        private var uploadInterval: Double = DEFAULT_UPLOAD_INTERVAL
        private var captureAdvertiserId: Boolean = DEFAULT_CAPTURE_AD_ID
        private var disableInteractionTextCapture: Boolean = DEFAULT_DISABLE_INTERACTION_TEXT_CAPTURE
        private var startSessionImmediately: Boolean = DEFAULT_START_SESSION_IMMEDIATELY
        private var disableInteractionAccessibilityLabelCapture: Boolean =
            DEFAULT_DISABLE_INTERACTION_ACCESSIBILITY_LABEL_CAPTURE

        /**
         * Default to this [Options.DEFAULT_URI]
         */
        fun setBaseUri(baseUri: URI): Builder {
            this.baseUri = baseUri
            // Each setter returns the same builder, so calls can be chained and the last call for
            // a field wins.
            return this
        }

        /**
         * Default to [Options.DEFAULT_URI]
         */
        fun setBaseUri(baseUri: String): Builder {
            // A malformed string overwrites any base URI set earlier with DEFAULT_URI rather than
            // keeping the previous value. Strings that parse, even relative ones, are stored as
            // they are.
            this.baseUri = try {
                URI(baseUri)
            } catch (e: URISyntaxException) {
                HeapLogger.debug("Failed to parse custom base URI. Data will be sent to the default Heap API endpoint.", throwable = e)
                DEFAULT_URI
            }
            return this
        }

        /**
         * Default to [Options.DEFAULT_UPLOAD_INTERVAL]
         */
        fun setUploadInterval(uploadInterval: Double): Builder {
            // No check is made here; a non-positive value only surfaces as
            // IllegalArgumentException from build().
            this.uploadInterval = uploadInterval
            return this
        }

        /**
         * Default to [Options.DEFAULT_CAPTURE_AD_ID]
         */
        fun setShouldCaptureAdvertiserId(captureAdvertiserId: Boolean): Builder {
            this.captureAdvertiserId = captureAdvertiserId
            return this
        }

        /**
         * Default to [Options.DEFAULT_DISABLE_INTERACTION_TEXT_CAPTURE]
         */
        fun setShouldDisableInteractionTextCapture(disableInteractionTextCapture: Boolean): Builder {
            this.disableInteractionTextCapture = disableInteractionTextCapture
            return this
        }

        /**
         * Default to [Options.DEFAULT_START_SESSION_IMMEDIATELY]
         */
        fun setShouldStartSessionImmediately(startSessionImmediately: Boolean): Builder {
            this.startSessionImmediately = startSessionImmediately
            return this
        }

        /**
         * Default to [Options.DEFAULT_DISABLE_INTERACTION_ACCESSIBILITY_LABEL_CAPTURE]
         */
        fun setShouldDisableInteractionAccessibilityLabelCapture(disableInteractionAccessibilityLabelCapture: Boolean): Builder {
            this.disableInteractionAccessibilityLabelCapture = disableInteractionAccessibilityLabelCapture
            return this
        }

        /**
         * @return A new Options instance with the properties of this builder.
         */
        fun build(): Options {
            // The arguments are positional and must follow the constructor's parameter order.
            // Swapping two of the Boolean flags would still compile.
            return Options(
                baseUri,
                uploadInterval,
                captureAdvertiserId,
                disableInteractionTextCapture,
                startSessionImmediately,
                disableInteractionAccessibilityLabelCapture,
            )
        }
    }
}
