package io.heap.core.state.store

import android.content.Context
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.HeapException
import io.heap.core.common.contract.StateStoreService
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.util.JobRunnerService
import io.heap.core.logs.HeapLogger
import java.io.IOException

/**
 * A [StateStoreService] that saves state to files on disk in the private app storage
 * ([Context.getFilesDir]), one file per environment ID. This makes all data saved in
 * this method private to this app on the device (unless the user roots their device).
 */
internal class FileStateStoreService(
    private val context: Context
) : StateStoreService {

    /**
     * Provider of [FileStateStoreService]
     */
    internal class Provider(
        private val context: Context
    ) : StateStoreService.Provider {
        /**
         * Lazy, so every caller of this provider shares one instance and therefore one save
         * runner.
         */
        private val fileStateStoreService: FileStateStoreService by lazy {
            FileStateStoreService(context)
        }

        override fun getStateStoreService(): StateStoreService {
            return fileStateStoreService
        }
    }

    private val saveStateRunner = JobRunnerService().also { Bailer.addListener(it) }

    /**
     * Lock to ensure that only a single thread reads or writes data from disk.
     */
    companion object {
        /**
         * Kept in the companion so the lock is shared by every instance, not just one, and reads
         * and writes on any environment file are serialized.
         */
        private val fileLock = Object()
    }

    /**
     * Any IOException, including a missing file on first run, yields null. Protobuf's parse error
     * is also an IOException, so a corrupt file yields null too.
     */
    override fun loadEnvironmentState(environmentId: String): EnvironmentState? {
        try {
            val environmentState: EnvironmentState
            synchronized(fileLock) {
                context.openFileInput(getFileNameForEnvId(environmentId)).use { fis ->
                    environmentState = EnvironmentState.parseFrom(fis)
                }
            }
            return environmentState
        } catch (e: IOException) {
            HeapLogger.debug("No environment state found for envId $environmentId", throwable = e)
        }
        return null
    }

    override fun saveEnvironmentState(environmentState: EnvironmentState) {
        saveStateRunner.execute {
            try {
                synchronized(fileLock) {
                    context.openFileOutput(
                        getFileNameForEnvId(environmentState.envId),
                        Context.MODE_PRIVATE
                    ).use { output ->
                        output.write(environmentState.toByteArray())
                    }
                }
            } catch (e: IOException) {
                // Thrown inside the runner job, not back to the caller of saveEnvironmentState.
                throw HeapException("Failed to save environment state.", e)
            }
        }
    }

    private fun getFileNameForEnvId(environmentId: String): String {
        // For example, environment ID "abc" maps to "heap-state-abc".
        return "heap-state-$environmentId"
    }
}
