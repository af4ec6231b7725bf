/*
 * Mutable holder of environment state, options and last pageview info, with a shared empty
 * instance and reset methods.
 */
package io.heap.core.state.model

import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos

data class State(
    var environment: EnvironmentStateProtos.EnvironmentState,
    var options: Options,
    var lastPageviewInfo: CommonProtos.PageviewInfo,
    var versionCheckPerformed: Boolean = false
) {
    companion object {
        /**
         * A single shared object; its fields are var, so mutating it affects every reference.
         */
        val EMPTY = State(
            EnvironmentStateProtos.EnvironmentState.getDefaultInstance(),
            Options(),
            CommonProtos.PageviewInfo.getDefaultInstance(),
            false
        )
    }

    fun clear() {
        clearEnvironment()
        options = Options()
        versionCheckPerformed = false
    }

    /**
     * Leaves options and versionCheckPerformed untouched; clear resets those after calling this.
     */
    fun clearEnvironment() {
        environment = EnvironmentStateProtos.EnvironmentState.getDefaultInstance()
        lastPageviewInfo = CommonProtos.PageviewInfo.getDefaultInstance()
    }
}
