package io.heap.core.api

import io.heap.core.common.proto.EnvironmentStateProtos

/**
 * Given an [EnvironmentStateProtos.EnvironmentState] get the current identity and set the database
 * identity field accordingly.
 *
 * @param api the [HeapApiImpl] instance.
 * @param environment the [EnvironmentStateProtos.EnvironmentState] that is in context.
 */
internal class SetIdentityTask(
    private val api: HeapApiImpl,
    private val environment: EnvironmentStateProtos.EnvironmentState
) : () -> Unit {
    override fun invoke() {
        // The identity is passed as is, without the empty-to-null mapping CreateNewUserTask
        // applies; whether anything is written is left to the store.
        api.dataStoreSdkOperations.setIdentityIfNull(
            environment.envId,
            environment.userId,
            environment.identity
        )
    }
}
