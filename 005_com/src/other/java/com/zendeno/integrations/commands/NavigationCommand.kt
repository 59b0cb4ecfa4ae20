/*
 * A command that locates a source element by package, class, lambda position and method, with a
 * legacy NavigationRequest form.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.NavigationRequest

@Serialize
class NavigationCommand(
    @Serialize val packageName: String,
    @Serialize val className: String,
    @Serialize val lambdaStart: Int,
    @Serialize(2) val lambdaContiguous: Boolean,
    @Serialize val methodName: String?,
    parameterTypes: Array<String>?,
    methodSignature: String?,
    sessionId: String,
    @Serialize val isBytecode: Boolean
) : Command(sessionId)
{
    /**
     * Null inputs become an empty array or an empty string, so neither of these serialized fields
     * is ever null.
     */
    @Serialize val parameterTypes = parameterTypes ?: emptyArray()
    @Serialize val methodSignature = methodSignature ?: ""

    @Suppress("unused", "SpellCheckingInspection")
    private constructor(): this("", "", -1,
        true, null, null, null, "", false)

    /**
     * lambdaStart and lambdaContiguous have no slot in the legacy request, so they are left out.
     */
    override fun toLegacyRequest(): NavigationRequest =
        NavigationRequest(
            packageName,
            className,
            methodName,
            parameterTypes,
            methodSignature,
            sessionId,
            isBytecode
        )
}
