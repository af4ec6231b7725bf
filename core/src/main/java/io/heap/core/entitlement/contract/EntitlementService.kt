/*
 * Contract for checking an environment's entitlement, with a Provider interface exposing one
 * service instance.
 */
package io.heap.core.entitlement.contract

import io.heap.core.entitlement.model.Entitlement

public interface EntitlementService {
    public fun hasEntitlement(environmentId: String, entitlement: Entitlement): Boolean
    public interface Provider {
        public val entitlementService: EntitlementService
    }
}
