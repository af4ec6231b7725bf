/*
 * Lists the feature entitlements an environment can be checked for.
 */
package io.heap.core.entitlement.model

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public enum class Entitlement {
    SESSION_EXTENSION_API,
    PRUNING_WINDOW_OPTION,
    INITIAL_METADATA_OPTION
}
