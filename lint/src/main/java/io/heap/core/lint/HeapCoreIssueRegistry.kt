/*
 * Registers one lint issue for the Heap core library and names its vendor, whose library
 * coordinate carries a version read once from a bundled lint.properties resource. Lint reads the
 * api and minApi levels to judge whether this registry fits the running lint version.
 */
package io.heap.core.lint

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.Vendor
import com.android.tools.lint.detector.api.Issue
import java.util.Properties

class HeapCoreIssueRegistry : IssueRegistry() {
    override val api: Int
        get() = 13
    override val minApi: Int
        get() = 12

    override val issues: List<Issue>
        get() = listOf(
            IdentifyDetector.CONSTANT_IDENTITY_ISSUE,
        )

    override val vendor: Vendor
        get() {
            // With version_name=1.2.0 this yields "io.heap.core:heap-android-core:1.2.0"; a
            // missing resource or key gives the fallback text.
            val version = heap_version ?: "unknown-version"
            return Vendor(
                "Heap",
                "io.heap.core:heap-android-core:$version",
                "https://forum.vendor.example/",
                "support@vendor.example"
            )
        }

    /**
     * No issue IDs have been retired, so lint maps none to removed checks.
     */
    override val deletedIssues: List<String>
        get() = emptyList()

    companion object {
        /** Version name read from the bundled lint.properties, or null if it can't be loaded. */
        val heap_version: String? =
            HeapCoreIssueRegistry::class.java.classLoader.getResourceAsStream("lint.properties")
                .use { stream ->
                    try {
                        val properties = Properties()
                        // A failed load, including a null stream when the resource is absent, is
                        // caught and gives null; use closes any stream opened.
                        properties.load(stream)
                        properties
                    } catch (e: Exception) {
                        null
                    }
                }?.getProperty("version_name")
    }
}
