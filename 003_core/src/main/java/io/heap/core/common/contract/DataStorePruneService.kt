package io.heap.core.common.contract

import java.util.Date

/**
 * Removes stale stored data. The active environment, user and session ids identify the current
 * run. The two dates are inclusive retention cut-offs for messages and users.
 */
interface DataStorePruneService {
    /**
     * Prunes old data from the database.
     *
     * @param activeEnvironmentId the environment id for the current app run
     * @param activeUserId the id for the current user for the current app run
     * @param activeSessionId the id for the current session for the current app run
     * @param minLastMessageDate any data with a last message occurring after this date or on this date will be retained.
     * @param minUserCreationDate any user with a creation date occurring after this date or on this date will be retained.
     */
    fun pruneOldData(activeEnvironmentId: String, activeUserId: String, activeSessionId: String, minLastMessageDate: Date, minUserCreationDate: Date)

    /**
     * A provider for [DataStorePruneService].
     */
    interface Provider {
        /**
         * @return the [DataStorePruneService].
         */
        val dataStorePruneService: DataStorePruneService
    }
}
