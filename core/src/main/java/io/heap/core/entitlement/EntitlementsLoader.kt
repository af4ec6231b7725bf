package io.heap.core.entitlement

import io.heap.core.entitlement.contract.EntitlementProvider
import java.util.ServiceLoader

/**
 * Loads the entitlement providers found on the classpath and maps each environment to its entitlements.
 */

fun loadEntitlementsMap() = ServiceLoader.load(EntitlementProvider::class.java)?.associate {
    // If two providers report the same environment, the one loaded last wins.
    it.environment to it.entitlements
}
