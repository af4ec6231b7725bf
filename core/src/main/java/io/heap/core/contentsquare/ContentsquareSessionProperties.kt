/*
 * Immutable value holding two Boolean flags about a session, with data-class equality and copy.
 */
package io.heap.core.contentsquare

data class ContentsquareSessionProperties(
        val createdByContentsquareScreenview: Boolean,
        val previousSessionHadDifferentUser: Boolean
)
