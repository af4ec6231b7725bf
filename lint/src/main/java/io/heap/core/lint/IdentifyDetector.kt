/*
 * Flags calls to io.heap.core.Heap.identify whose single argument evaluates to a constant string,
 * because one fixed identity would merge every user. Lint calls visitMethodCall for each call
 * named identify, and the detector then checks the resolved method's class and parameter count
 * before reporting. The issue is declared in the companion object and listed by the registry.
 */
package io.heap.core.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Incident
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.SourceCodeScanner
import com.intellij.psi.PsiMethod
import org.jetbrains.uast.UCallExpression

class IdentifyDetector : Detector(), SourceCodeScanner {
    /**
     * This filters by name only, so identify methods on other classes also reach visitMethodCall
     * and are screened there.
     */
    override fun getApplicableMethodNames() = listOf("identify")

    override fun visitMethodCall(
        context: JavaContext,
        node: UCallExpression,
        method: PsiMethod
    ) {
        val errorMessage =
            "Heap.identify() called with constant string value."
        // The incident is built for every call but is reported only once the checks below pass.
        val incident = Incident(CONSTANT_IDENTITY_ISSUE, node, context.getLocation(node), errorMessage)
        val evaluator = context.evaluator
        // Calls to other classes, or to overloads whose parameter count is not one, are ignored.
        if (evaluator.isMemberInClass(method, "io.heap.core.Heap") &&
            evaluator.getParameterCount(method) == 1) {
            // Report only when the single argument evaluates to a constant string.
            node.valueArguments[0].evaluate()?.let {it as? String}?.let {
                // identify("user") is reported, while an argument that does not evaluate to a
                // String gives null and is skipped.
                context.report(incident)
            }
        }
    }

    companion object {
        /**
         * Priority 6 falls on lint's 1 to 10 scale, and JAVA_FILE_SCOPE makes lint scan both Java
         * and Kotlin source files.
         */
        val CONSTANT_IDENTITY_ISSUE = Issue.create(
            "ConstantIdentity",
            "Constant identity used",
            """
                `Heap.identify()` is meant to identify individual users.
                Using a constant value will cause identity collisions.""".trimIndent(),
            Category.CORRECTNESS,
            6,
            Severity.WARNING,
            Implementation(
                IdentifyDetector::class.java,
                Scope.JAVA_FILE_SCOPE
            )
        )
    }
}
