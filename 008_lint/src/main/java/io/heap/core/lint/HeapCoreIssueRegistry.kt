/*
 * Registers this module's lint checks with Android Lint: it exposes one detector issue and
 * declares the supported lint API range. Its vendor identifier embeds a library version, which is
 * read once from a bundled properties resource when the companion object initializes.
 */
package io.heap.core.lint

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.Vendor
import com.android.tools.lint.detector.api.Issue
import java.util.Properties

class HeapCoreIssueRegistry: IssueRegistry() {
    companion object {
        /**
         * Evaluated once per class load, so every vendor lookup reuses the same value; null makes
         * the identifier show "unknown-version".
         */
        val heap_version: String? = loadHeapVersion()

        // Reads the library version from the bundled lint.properties; null if it can't be loaded.
        private fun loadHeapVersion(): String? {
            val propsStream = HeapCoreIssueRegistry::class.java.classLoader
                .getResourceAsStream("lint.properties")
            // A missing resource gives a null stream, which makes load throw; the catch turns
            // that, or any read error, into a null version instead of failing registry creation.
            val props = propsStream.use { stream ->
                try {
                    Properties().also { it.load(stream) }
                } catch (e: Exception) {
                    null
                }
            }
            return props?.getProperty("version_name")
        }
    }

    override val api: Int
        get() = 13
    override val minApi: Int
        get() = 12

    override val vendor: Vendor
        get() = Vendor(
            "Example Vendor",
            "io.heap.core:heap-android-core:${heap_version ?: "unknown-version"}",
            "https://community.vendor.example/",
            "support@vendor.example",
        )

    override val deletedIssues: List<String>
        get() = emptyList()

    override val issues: List<Issue>
        get() = listOf(IdentifyDetector.CONSTANT_IDENTITY_ISSUE)
}
