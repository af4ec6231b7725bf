/*
 * Creates a SourceManager that owns a new JobRunnerService on each invocation.
 */
package io.heap.core.api

import io.heap.core.api.plugin.SourceManager
import io.heap.core.common.util.JobRunnerService

internal object SourceManagerProvider : () -> SourceManager {
  override operator fun invoke() = SourceManager(JobRunnerService())
}
