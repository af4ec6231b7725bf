/*
 * Holds mutable state: the environment proto, effective and client-provided options, last pageview
 * info and a version-check flag. clear resets all of it to defaults, while clearEnvironment resets
 * only the two proto fields.
 */
package io.heap.core.state.model

import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos

data class State(
    var environment: EnvironmentStateProtos.EnvironmentState,
    var options: Options,
    var clientProvidedOptions: Options,
    var lastPageviewInfo: CommonProtos.PageviewInfo,
    var versionCheckPerformed: Boolean = false,
) {

    companion object {
        val EMPTY = State(
            EnvironmentStateProtos.EnvironmentState.getDefaultInstance(),
            Options(),
            Options(),
            CommonProtos.PageviewInfo.getDefaultInstance(),
            false
        )
    }

    fun clear() {
        clearEnvironment()
        this.options = Options()
        this.clientProvidedOptions = Options()
        this.versionCheckPerformed = false
    }

    /**
     * Leaves options and versionCheckPerformed untouched, which is why clear resets those itself
     * after calling this.
     */
    fun clearEnvironment() {
        this.environment = EnvironmentStateProtos.EnvironmentState.getDefaultInstance()
        this.lastPageviewInfo = CommonProtos.PageviewInfo.getDefaultInstance()
    }

    fun isClientProvidedOptions(options: Options): Boolean {
        // Uses ==, so the result comes from Options.equals rather than reference identity.
        return options == clientProvidedOptions
    }
}
