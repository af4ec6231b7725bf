/*
 * Converts loosely typed maps, as received by bridged method calls, into typed values such as
 * strings, URIs, options, source info, timestamps, log levels, pageview properties, pageviews,
 * interactions and nodes. There are two strictness levels. Most public readers log a debug message
 * and throw InvalidParametersException on a wrong type, so one bad field aborts the whole call.
 * The private read* helpers used for startup options log and fall back to a default instead.
 * Composite readers such as getPageviewProperties and getInteractionNode build on the smaller
 * string, URI and map readers.
 */
package io.heap.core.support

import io.heap.core.Options
import io.heap.core.api.HeapInternal
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.logs.LogLevel
import java.net.URI
import java.util.Date

/**
 * Returns null when the key is absent or mapped to null. Any present value that is not a String is
 * rejected, but an empty string is accepted as is.
 */
internal fun Map<*, *>.getOptionalString(
    name: String,
    message: String,
    pipelineLogger: PipelineLogger
): String? {
    val rawValue = this[name] ?: return null
    return if (rawValue is String) {
        rawValue
    } else {
        pipelineLogger.debug(message)
        throw InvalidParametersException()
    }
}

/**
 * Unlike getOptionalString, this treats a missing key, a null, a non-String and an empty string
 * the same way, so "" fails here.
 */
internal fun Map<*, *>.getRequiredString(
    name: String,
    message: String,
    pipelineLogger: PipelineLogger
): String {
    val rawValue = this[name]
    return if (rawValue is String && !rawValue.isEmpty()) {
        rawValue
    } else {
        pipelineLogger.debug(message)
        throw InvalidParametersException()
    }
}

/**
 * A missing key yields null through getOptionalString. A non-String fails there, and a string the
 * URI constructor rejects fails here with the same message.
 */
internal fun Map<*, *>.getOptionalUri(
    name: String,
    message: String,
    pipelineLogger: PipelineLogger
): URI? {
    val rawValue = getOptionalString(name, message, pipelineLogger) ?: return null

    return try {
        URI(rawValue)
    } catch (t: Throwable) {
        pipelineLogger.debug(message)
        throw InvalidParametersException()
    }
}

/**
 * Takes no logger, so a wrong type throws without any debug message. Only an absent key or a null
 * value falls back to default.
 */
internal fun Map<*, *>.getOptionalBoolean(name: String, default: Boolean): Boolean {
    return when (val rawValue = this[name]) {
        is Boolean -> rawValue
        null -> default
        else -> throw InvalidParametersException()
    }

}

/**
 * A missing "options" key yields all-default Options, but a non-map value aborts the call. Inside
 * the map, each bad entry only logs and uses its default. The arguments are positional, so their
 * order must match the Options constructor parameters.
 */
internal fun Map<*, *>.getOptionalOptions(
    pipelineLogger: PipelineLogger
): Options {
    val rawMap = this["options"] ?: return Options()

    return if (rawMap is Map<*, *>) {
        return Options(
            rawMap.readURI(pipelineLogger, "baseUrl", Options.DEFAULT_URI),
            rawMap.readDouble(pipelineLogger, "uploadInterval", Options.DEFAULT_UPLOAD_INTERVAL),
            rawMap.readBoolean(pipelineLogger, "captureAdvertiserId", false),
            rawMap.readBoolean(pipelineLogger, "disableInteractionTextCapture", false),
            rawMap.readBoolean(pipelineLogger, "startSessionImmediately", false),
            rawMap.readBoolean(pipelineLogger, "disableInteractionAccessibilityLabelCapture", false),
            rawMap.readBoolean(pipelineLogger, "captureVendorId", false),
            rawMap.readInt(pipelineLogger, "messageBatchMessageLimit", Options.DEFAULT_MESSAGE_BATCH_MESSAGE_LIMIT),
            rawMap.readBoolean(pipelineLogger, "clearEventPropertiesOnNewUser", false),
            rawMap.readBoolean(pipelineLogger, "disablePageviewAutocapture", false),
            rawMap.readBoolean(pipelineLogger, "resumePreviousSession", false)
        )
    } else {
        pipelineLogger.debug("HeapBridgeSupport.startRecording received an invalid options parameter.")
        throw InvalidParametersException()
    }
}

/**
 * Accepts an existing URI as well as a String. A string the URI constructor rejects, or any other
 * type, is logged and replaced by defaultValue rather than thrown.
 */
private fun Map<*, *>.readURI(
    pipelineLogger: PipelineLogger,
    name: String,
    defaultValue: URI
): URI {
    val rawValue = this[name] ?: return defaultValue
    if (rawValue is URI) {
        return rawValue
    }
    if (rawValue is String) {
        try {
            return URI(rawValue)
        } catch (e: Exception) {
            pipelineLogger.debug(
                "HeapBridgeSupport.startRecording received option $name which could not be converted to a URI. It will be ignored.",
                throwable = e
            )
            return defaultValue
        }
    }
    pipelineLogger.debug(
        "HeapBridgeSupport.startRecording received option $name of incompatible type ${rawValue.javaClass.simpleName}. It will be ignored."
    )
    return defaultValue
}

/**
 * Only Double and Int are accepted, so for example Int 15 becomes 15.0. A Long, Float or other
 * Number type is logged and replaced by defaultValue.
 */
private fun Map<*, *>.readDouble(
    pipelineLogger: PipelineLogger,
    name: String,
    defaultValue: Double
): Double {
    val rawValue = this[name] ?: return defaultValue
    when (rawValue) {
        is Double -> return rawValue
        is Int -> return rawValue.toDouble()
    }
    pipelineLogger.debug(
        "HeapBridgeSupport.startRecording received option $name of incompatible type ${rawValue.javaClass.simpleName}. It will be ignored."
    )

    return defaultValue
}

/**
 * Accepts any Number and truncates it toward zero, so 2.9 becomes 2. Values outside the Int range
 * wrap or clamp according to the Number subtype's toInt rules.
 */
private fun Map<*, *>.readInt(
    pipelineLogger: PipelineLogger,
    name: String,
    defaultValue: Int
): Int {
    val rawValue = this[name] ?: return defaultValue
    if (rawValue is Number) {
        return rawValue.toInt()
    }
    pipelineLogger.debug(
        "HeapBridgeSupport.startRecording received option $name of incompatible type ${rawValue.javaClass.simpleName}. It will be ignored."
    )

    return defaultValue
}

/**
 * Strings such as "true" are not parsed. Anything other than a real Boolean is logged and replaced
 * by defaultValue.
 */
private fun Map<*, *>.readBoolean(
    pipelineLogger: PipelineLogger,
    name: String,
    defaultValue: Boolean
): Boolean {
    val rawValue = this[name] ?: return defaultValue
    if (rawValue is Boolean) {
        return rawValue
    }
    pipelineLogger.debug(
        "HeapBridgeSupport.startRecording received option $name of incompatible type ${rawValue.javaClass.simpleName}. It will be ignored."
    )

    return defaultValue
}

/**
 * When HeapInternal.optionsOverrides is set, its two capture flags replace this instance's values
 * in a copy. All other fields are kept, and without overrides the same instance is returned.
 */
internal fun Options.overridesMaskTextOptions(): Options {
    val properties = HeapInternal.optionsOverrides
    if(properties != null)
    {
        val disableInteractionTextCapture = properties.disableInteractionTextCapture
        val disableInteractionAccessibilityLabelCapture = properties.disableInteractionAccessibilityLabelCapture

        return copy(
            disableInteractionTextCapture = disableInteractionTextCapture,
            disableInteractionAccessibilityLabelCapture = disableInteractionAccessibilityLabelCapture
        )
    }
    return this
}

/**
 * A missing key yields an empty map. A single entry with a non-String key or a null value rejects
 * the whole map rather than being skipped. Because the source map's keys are already unique,
 * building the result loses no entries.
 */
internal fun Map<*, *>.getOptionalPropertyMap(
    name: String,
    message: String,
    pipelineLogger: PipelineLogger
): Map<String, Any> {
    val rawValue = this[name] ?: return mapOf()

    return if (rawValue is Map<*, *>) {
        rawValue.mapNotNull { (key, value) ->
            if (key is String && value != null) {
                return@mapNotNull key to value
            }
            pipelineLogger.debug(message)
            throw InvalidParametersException()
        }.associate { it }
    } else {
        pipelineLogger.debug(message)
        throw InvalidParametersException()
    }
}

/**
 * A missing key yields an empty list. Every element must be a String, so for example ["a", 1]
 * throws on the second element. An empty list is returned as is.
 */
internal fun Map<*, *>.getOptionalListOfStrings(
    name: String,
    message: String,
    pipelineLogger: PipelineLogger
): List<String> {
    val rawValue = this[name] ?: return listOf()

    return if (rawValue is List<*>) {
        rawValue.map { entry ->
            if (entry is String) {
                entry
            } else {
                pipelineLogger.debug(message)
                throw InvalidParametersException()
            }
        }
    } else {
        pipelineLogger.debug(message)
        throw InvalidParametersException()
    }
}

/**
 * Null means no source library was sent. A present value must be a map with non-empty name,
 * version and platform, and a properties map if one is given. Any failure aborts the call.
 */
internal fun Map<*, *>.getOptionalSourceLibrary(
    methodName: String,
    pipelineLogger: PipelineLogger
): SourceInfo? {
    val rawValue = this["sourceLibrary"] ?: return null
    val message =
        "HeapBridgeSupport.$methodName received an invalid sourceLibrary and will not complete the bridged method call."

    return if (rawValue is Map<*, *>) SourceInfo(
        rawValue.getRequiredString("name", message, pipelineLogger),
        rawValue.getRequiredString("version", message, pipelineLogger),
        rawValue.getRequiredString("platform", message, pipelineLogger),
        rawValue.getOptionalPropertyMap("properties", message, pipelineLogger)
    ) else {
        pipelineLogger.debug(message)
        throw InvalidParametersException()
    }
}

/**
 * A missing key means "now". A numeric value is treated as milliseconds since the epoch, the unit
 * Date(long) uses, and fractions are dropped, so 1000.9 becomes 1000.
 */
internal fun Map<*, *>.getOptionalTimestamp(
    methodName: String,
    pipelineLogger: PipelineLogger
): Date {
    val rawValue = this["javascriptEpochTimestamp"] ?: return Date()

    return if (rawValue is Number) Date(rawValue.toLong()) else {
        pipelineLogger.debug("HeapBridgeSupport.$methodName received an invalid timestamp and will not complete the bridged method call.")
        throw InvalidParametersException()
    }
}

/**
 * Matching is exact and case-sensitive, so "INFO" or an empty string is rejected.
 */
internal fun Map<Any, Any?>.getRequiredLogLevel(
    methodName: String,
    pipelineLogger: PipelineLogger
): LogLevel {
    val message =
        "HeapBridgeSupport.$methodName received an invalid log level and will not complete the bridged method call."
    val rawValue = getRequiredString("logLevel", message, pipelineLogger)

    return when (rawValue) {
        "none" -> LogLevel.NONE
        "trace" -> LogLevel.TRACE
        "debug" -> LogLevel.DEBUG
        "info" -> LogLevel.INFO
        "warn" -> LogLevel.WARN
        "error" -> LogLevel.ERROR
        else -> {
            pipelineLogger.debug(message)
            throw InvalidParametersException()
        }
    }
}

/**
 * The properties map itself is required, while each field inside it is optional. A field present
 * with the wrong type still aborts the call. The url goes through getOptionalUri, so an unparsable
 * string also fails.
 */
internal fun Map<*, *>.getPageviewProperties(
    methodName: String,
    pipelineLogger: PipelineLogger
): PageviewProperties {
    val message =
        "HeapBridgeSupport.$methodName received an invalid properties and will not complete the bridged method call."
    val rawValue = this["properties"]

    // The null test is implied by the type test, which also catches a missing key.
    if (rawValue == null || rawValue !is Map<*, *>) {
        pipelineLogger.debug(message)
        throw InvalidParametersException()
    }

    return PageviewProperties.Builder()
        .setComponentOrClassName(
            rawValue.getOptionalString(
                "componentOrClassName",
                message,
                pipelineLogger
            )
        )
        .setTitle(rawValue.getOptionalString("title", message, pipelineLogger))
        .setUri(rawValue.getOptionalUri("url", message, pipelineLogger))
        .putAllSourceProperties(
            rawValue.getOptionalPropertyMap(
                "sourceProperties",
                message,
                pipelineLogger
            )
        )
        .putAllProperties(
            rawValue.getOptionalPropertyMap(
                "properties",
                message,
                pipelineLogger
            )
        )
        .build()
}

/**
 * There are three outcomes. A missing key returns null, "none" returns the Pageview.NONE sentinel,
 * and any other key is looked up in pageviewStore.
 */
internal fun Map<*, *>.getOptionalPageview(
    methodName: String,
    pageviewStore: BridgedPageviewStore,
    pipelineLogger: PipelineLogger
): Pageview? {
    val message =
        "HeapBridgeSupport.$methodName received an invalid pageview key and will not complete the bridged method call."
    val pageviewKey = getOptionalString("pageviewKey", message, pipelineLogger) ?: return null

    if (pageviewKey == "none") return Pageview.NONE

    // An unknown key is not an error. It is logged at trace level and null is returned, so callers
    // cannot tell it apart from a missing key by the return value alone.
    return pageviewStore.get(pageviewKey).apply {
        if (this == null) {
            pipelineLogger.trace("HeapBridgeSupport.$methodName received a pageview key $pageviewKey does not exist. It may have been culled.")
        }
    }
}

/**
 * The first element is the known InteractionType, or null for a custom interaction. The second is
 * the raw name in both cases, for example "click" gives (CLICK, "click") and {"custom": "swipe"}
 * gives (null, "swipe").
 */
internal fun Map<*, *>.getRequiredInteraction(
    methodName: String,
    pipelineLogger: PipelineLogger
): Pair<InteractionType?, String> {
    val rawValue = this["interaction"]

    if (rawValue == null) {
        pipelineLogger.debug("HeapBridgeSupport.$methodName received an event without an interaction type and will not complete the bridged method call.")
        throw InvalidParametersException()
    }

    if (rawValue is String) {
        val interactionType = when (rawValue) {
            "change" -> InteractionType.CHANGE
            "click" -> InteractionType.CLICK
            "submit" -> InteractionType.SUBMIT
            "touch" -> InteractionType.TOUCH
            "unspecified" -> InteractionType.UNSPECIFIED
            else -> {
                pipelineLogger.debug("HeapBridgeSupport.$methodName received an an unknown interaction type, $rawValue, and will not complete the bridged method call.")
                throw InvalidParametersException()
            }
        }
        return Pair(interactionType, rawValue)
    }

    // A non-map value, or a map without a String under "custom", falls through to the error below.
    val interactionName = (rawValue as? Map<*, *>)?.get("custom") as? String
    if (interactionName != null) return Pair(null, interactionName)

    pipelineLogger.debug("HeapBridgeSupport.$methodName received an an invalid interaction type and will not complete the bridged method call.")
    throw InvalidParametersException()
}

/**
 * A value that is not a list is treated like a missing one by the safe cast. An empty list is also
 * rejected, so at least one node is guaranteed.
 */
internal fun Map<*, *>.getRequiredInteractionNodes(
    methodName: String,
    pipelineLogger: PipelineLogger
): List<NodeInfo> {
    val rawValue = this["nodes"] as? List<*>

    if (rawValue == null || rawValue.isEmpty()) {
        pipelineLogger.debug("HeapBridgeSupport.$methodName received an event without a list of nodes and will not complete the bridged method call.")
        throw InvalidParametersException()
    }

    // Nodes keep their input order, and one invalid node aborts the whole list.
    return rawValue.map { getInteractionNode(methodName, pipelineLogger, it) }
}

private fun getInteractionNode(
    methodName: String,
    pipelineLogger: PipelineLogger,
    rawValue: Any?
): NodeInfo {
    val message =
        "HeapBridgeSupport.$methodName received an invalid list of nodes and will not complete the bridged method call."

    if (rawValue !is Map<*, *>) {
        pipelineLogger.debug(message)
        throw InvalidParametersException()
    }

    // nodeName must be a non-empty string. Every other string field calls its setter only when
    // present, leaving the builder's own default otherwise.
    return NodeInfo.Builder()
        .setNodeName(rawValue.getRequiredString("nodeName", message, pipelineLogger))
        .apply {
            rawValue.getOptionalString("nodeText", message, pipelineLogger)
                ?.let { setNodeText(it) }

            rawValue.getOptionalString("nodeHtmlClass", message, pipelineLogger)
                ?.let { setNodeHtmlClass(it) }

            rawValue.getOptionalString("nodeId", message, pipelineLogger)?.let { setId(it) }
            rawValue.getOptionalString("href", message, pipelineLogger)?.let { setHref(it) }

            rawValue.getOptionalString("accessibilityLabel", message, pipelineLogger)
                ?.let { setAccessibilityLabel(it) }

            rawValue.getOptionalString("referencingPropertyName", message, pipelineLogger)
                ?.let { setReferencingPropertyName(it) }
        }
        .putAllAttributes(
            rawValue.getOptionalPropertyMap("attributes", message, pipelineLogger)
                .mapValues { it.value.toString() }
        )
        .build()
}
