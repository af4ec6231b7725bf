/*
 * Contract for items with a reassignable, nullable properties value and a read-only timestamp.
 */
package io.heap.core.transform.contract

import io.heap.core.transform.ContentsquareProperties

import java.util.Date

interface Transformable {
    var contentsquareProperties: ContentsquareProperties?
    val timestamp: Date
}
