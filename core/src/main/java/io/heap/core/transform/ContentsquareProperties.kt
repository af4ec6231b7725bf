/*
 * Holds the five string values that an event joins into a session replay entry and copies into the
 * outgoing message.
 */
package io.heap.core.transform

data class ContentsquareProperties(
    val cspid: String,
    val cspvid: String,
    val cssn: String,
    val csts: String,
    val csuu: String,
)
