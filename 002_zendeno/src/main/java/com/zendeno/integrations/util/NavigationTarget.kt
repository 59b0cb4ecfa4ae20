/*
 * Describes a navigation location and formats its method part as the name plus the parameter list,
 * leaving out the descriptor's return type.
 */
package com.zendeno.integrations.util

data class NavigationTarget(
    val className: String, // With '.'
    val lambdaStart: Int,
    val lambdaContiguous: Boolean,
    val methodNameAndSignature: MethodNameAndSignature?,
    val lineNumber: Int? = null, // Navigate to the specified line number.
) {
    val fullyQualifiedName get() = buildString {
        append(className)
        appendMethodReference(this)
    }

    val methodReference get() = buildString {
        appendMethodReference(this)
    }

    val methodName get() = methodNameAndSignature?.name

    val methodDescriptor get() = methodNameAndSignature?.descriptor

    private fun appendMethodReference(sb: StringBuilder) {
        methodNameAndSignature?.let {
            // The dot is added only when text comes before it, so methodReference starts with the
            // bare name.
            if (sb.isNotEmpty()) sb.append('.')
            sb.append(it.name)
            val descriptor = it.descriptor
            // For foo with (ILjava/lang/String;)V this yields foo(ILjava/lang/String;);
            // substringBefore drops the ')', so it is added back.
            val parameters = descriptor.substringBefore(')')
            sb.append("$parameters)")
        }
    }

}
