/*
 * Contract for a discovered provider: one environment id paired with its entitlements.
 */
package io.heap.core.entitlement.contract

import androidx.annotation.RestrictTo
import io.heap.core.entitlement.model.Entitlement

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface EntitlementProvider {
    val environment: String
    val entitlements: List<Entitlement>
}
