/*
 * Adapts a provider into a function that reads its entitlement service on every call, storing
 * nothing.
 */
package io.heap.core.api

import io.heap.core.entitlement.contract.EntitlementService

internal class EntitlementServiceGetter(
    private val provider: EntitlementService.Provider
) : () -> EntitlementService {
    override fun invoke(): EntitlementService {
        return provider.entitlementService
    }
}
