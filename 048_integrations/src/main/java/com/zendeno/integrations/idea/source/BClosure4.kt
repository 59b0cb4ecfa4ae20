/*
 * Appends a lambda's JVM method name and descriptor for a function literal. The name is the first
 * method in the loaded class file that is not named with a leading '<', or "invoke" when none is
 * found.
 */
package com.zendeno.integrations.idea.source

import com.zendeno.integrations.idea.util.loadClassFile
import org.jetbrains.kotlin.psi.KtFunctionLiteral

internal class BClosure4(private val literal: KtFunctionLiteral) : (StringBuilder, String) -> Unit {
    override fun invoke(builder: StringBuilder, className: String) {
        val classFile = loadClassFile(className, literal.project)
        // first method that is neither a constructor nor a static initializer
        val lambdaMethodName = classFile?.methods?.firstOrNull { method -> !method.name.startsWith("<") }?.name ?: "invoke"
        // Any parameter count above zero gives the single-Object descriptor.
        if (literal.valueParameters.size > 0) {
            builder.append(lambdaMethodName + "(Ljava/lang/Object;)")
        } else {
            builder.append(lambdaMethodName + "()")
        }
    }
}
