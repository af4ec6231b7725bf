/*
 * Deferred lookup that returns the provider's info builder each time it is invoked.
 */
package io.heap.core.api

import io.heap.core.common.contract.InfoBuilder

internal class InfoBuilderInitializer(
        private val infoBuilderProvider: InfoBuilder.Provider
) : () -> InfoBuilder {

    override fun invoke(): InfoBuilder {
        return infoBuilderProvider.infoBuilder
    }
}
