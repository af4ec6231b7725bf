/*
 * Answers entitlement checks from providers found on the classpath through ServiceLoader, grouping
 * each provider's entitlements by its environment id. The map is built once, on the first check,
 * inside a blocking call limited to ten seconds.
 */
package io.heap.core.entitlement

import io.heap.core.entitlement.contract.EntitlementProvider
import io.heap.core.entitlement.contract.EntitlementService
import io.heap.core.entitlement.model.Entitlement
import java.util.ServiceLoader
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

internal class LocalEntitlementService : EntitlementService {

    private val entitlementMap: Map<String, List<Entitlement>> by lazy { loadEntitlements() }

    override fun hasEntitlement(environmentId: String, entitlement: Entitlement): Boolean =
        entitlementMap[environmentId]?.contains(entitlement) == true

    /**
     * If two providers report the same environment, associate keeps the one loaded last; an
     * environment id with no entry makes hasEntitlement return false.
     */
    private fun loadEntitlements(): Map<String, List<Entitlement>> = runBlocking {
        withTimeout(10000) {
            ServiceLoader.load(EntitlementProvider::class.java, javaClass.classLoader)
                ?.associate { it.environment to it.entitlements }
        }
    } ?: emptyMap()

    class Provider : EntitlementService.Provider {
        private val localEntitlementService = LocalEntitlementService()
        override val entitlementService: EntitlementService =
            localEntitlementService
    }
}
