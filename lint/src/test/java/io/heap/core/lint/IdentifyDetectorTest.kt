/*
 * Runs the constant-identity issue over a stub Heap object and a login function. It expects one
 * warning, on the identify call with a string literal, and none on the call passing userId.
 */
package io.heap.core.lint

import com.android.tools.lint.checks.infrastructure.LintDetectorTest.kotlin
import com.android.tools.lint.checks.infrastructure.TestLintTask.lint
import com.android.tools.lint.checks.infrastructure.TestMode
import org.junit.Test

class IdentifyDetectorTest {
    @Test
    fun reportsOnlyConstantIdentity() {
        lint().files(
            kotlin("package io.heap.core\n\nobject Heap {\n    fun identify(identity: String) {}\n}\n"),
            kotlin(
                """
                package com.example

                import io.heap.core.Heap

                fun login(userId: String) {
                    Heap.identify("guest")
                    Heap.identify(userId)
                }
                """
            ).indented()
        ).issues(IdentifyDetector.CONSTANT_IDENTITY_ISSUE).allowMissingSdk()
            .skipTestModes(TestMode.JVM_OVERLOADS) // the detector checks arity, so injected overloads differ
            .run()
            .expectWarningCount(1)
            .expect(
                """
                src/com/example/test.kt:6: Warning: Heap.identify() called with constant string value. [ConstantIdentity]
                    Heap.identify("guest")
                    ~~~~~~~~~~~~~~~~~~~~~~
                0 errors, 1 warnings
                """
            )
    }
}
