package io.heap.core.common.util

import com.google.protobuf.Timestamp
import io.heap.core.api.contract.HeapProperty
import io.heap.core.common.proto.CommonProtos
import io.heap.core.logs.HeapLogger
import java.net.URI
import java.util.Date

internal fun Map<String, String>.toValueMap(): Map<String, CommonProtos.Value> =
    entries.associate { it.key to CommonProtos.Value.newBuilder().setString(it.value).build() }
internal fun Timestamp.Builder.buildCurrentTime() = fromTime(System.currentTimeMillis())
internal fun Timestamp.Builder.buildTimeFromDate(date: Date) = fromTime(date.time)
/**
 * Sub-millisecond nanos are dropped, e.g. seconds = 1, nanos = 500_999_999 gives 1_500 ms.
 */
internal fun Timestamp.toDate() = Date(seconds * 1_000 + (nanos / 1_000_000))

/**
 * Only non-null URI parts are copied, because protobuf builder setters reject null; absent parts
 * keep the proto default.
 */
internal fun URI.toUrl() = CommonProtos.PageviewInfo.Url.newBuilder().let { builder ->
    host?.let { domain -> builder.domain = domain }
    path?.let { path -> builder.path = path }
    query?.let { query -> builder.query = query }
    fragment?.let { hash -> builder.hash = hash }
    builder.build()
}

/**
 * Splits epoch millis into whole seconds and the remainder as nanos, e.g. 1_234_567 ms gives
 * seconds = 1_234, nanos = 567_000_000.
 */
private fun Timestamp.Builder.fromTime(timeMillis: Long): Timestamp = setSeconds(timeMillis / 1_000)
    .setNanos(((timeMillis % 1_000) * 1_000_000).toInt())
    .build()

fun Date.addMillisTo(millis: Long) = Date(time + millis)


/**
 * Filter out any properties whose key length is greater than [maxLength].
 *
 * Additionally, log a debug warning if a property was omitted.
 *
 * @param maxLength The total allowable length of a key, in
 * [UTF-16 code units](https://docs.oracle.com/javase/9/docs/api/java/lang/String.html#length--)
 */
internal fun <V> Map<String, V>.filterKeysByUtf16Length(maxLength: Int = 512): Map<String, V> = filter {
    when {
        it.key.length <= maxLength -> true
        else -> {
            HeapLogger.debug("Property {${it.key}} was omitted because because its name exceeds $maxLength UTF-16 code units.")
            false
        }
    }
}

/**
 * Truncate this String to _at most_ [maxLength] [UTF-16 code units].
 *
 * This method preserves String index semantics and will never split a UTF-16 surrogate pair. To
 * that end, it will _never_ return an output String with length maxLength + 1; this scenario
 * arises when there is a surrogate pair that starts at index maxLength - 1.
 *
 * The Pair return type exposes a String and a Boolean that indicates whether the input value
 * was truncated as part of this method invocation.
 *
 * @param maxLength The total allowable length of a [String], in
 * [UTF-16 code units](https://docs.oracle.com/javase/9/docs/api/java/lang/String.html#length--)
 */
internal fun String.heapTruncateUtf16Length(maxLength: Int = 1_024): Pair<String, Boolean> =
    if (length <= maxLength) Pair(this, false)
    else {
        // Since we are never allowed to return a string with length greater than maxLength, let's check
        // to see if the current code point at the end of the string has 2 UTF-16 units.
        val lastValidCodePointIndex = offsetByCodePoints(maxLength - 1, 1)
        // The offset is maxLength when the code point at maxLength - 1 is one unit, and maxLength
        // + 1 when a surrogate pair starts there. Example: maxLength 4 on "abc😀x" gives 5, so
        // "abc" is kept. maxLength must be at least 1 here.
        val truncatedString = when {
            (lastValidCodePointIndex < maxLength + 1) -> substring(0, maxLength)
            else ->  substring(0, maxLength - 1)
        }
        Pair(truncatedString, true)
    }

internal fun Map<String, Any?>.sanitizeProperties(
        keyLength: Int = 512,
        valueLength: Int = 1024
): Map<String, String> =
        filter {
            // Type filtering runs before the key-length filter, so unsupported values are logged
            // as such whatever their key length.
            when (it.value) {
                is String, is Number, is Boolean, is HeapProperty -> true
                else -> {
                    HeapLogger.debug("Property {${it.key}} was omitted because its value is not a supported type.")
                    false
                }
            }
        }.filterKeysByUtf16Length(keyLength)
              .mapValues {
                  // HeapProperty values use their own string form. Other types use toString(),
                  // e.g. true becomes "true".
                  val heapPropVal = (it.value as? HeapProperty)?.toHeapPropertyValue() ?: it.value.toString()
                  val (truncatedValue, truncated) = heapPropVal.heapTruncateUtf16Length(valueLength)
                  if (truncated) {
                      HeapLogger.debug("Value for property {${it.key}} exceeded $valueLength UTF-16 code units and was truncated.")
                  }
                  truncatedValue
              }
              .filter {
                  // This runs after truncation, so a value whose kept prefix is only whitespace is
                  // dropped too.
                  when {
                      it.key.isNotBlank() && it.value.isNotBlank() -> true
                      else -> {
                          HeapLogger.debug("A property was omitted because its key or value was blank. Key: {${it.key}}, Value: {${it.value}}.")
                          false
                      }
                  }
              }
