/*
 * Asks to show a class or method, as source or as bytecode, for a given session. It can turn
 * itself into the older navigation request.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.NavigationRequest

@Serialize
class NavigationCommand(

        @Serialize
        val packageName: String,

        @Serialize
        val className: String,

        @Serialize
        val lambdaStart: Int,

        @Serialize(2)
        val lambdaContiguous: Boolean,

        @Serialize
        val methodName: String?,

        parameterTypes: Array<String>?,

        methodSignature: String?,

        sessionId: String,

        @Serialize
        val isBytecode: Boolean

) : Command(sessionId, ) {

    /**
     * A null parameter list is stored as an empty array, so readers never get null.
     */
    @Serialize
    val parameterTypes: Array<String> = parameterTypes ?: arrayOf()

    @Serialize
    val methodSignature: String = methodSignature ?: ""

    /**
     * The no-argument form has empty names and lambdaStart -1, with nulls that become an empty
     * array and an empty signature.
     */
    private constructor() : this("", "", -1, true, null, null, null, "", false)

    override fun toLegacyRequest(): NavigationRequest {
        return NavigationRequest(
                packageName,
                className,
                methodName,
                parameterTypes,
                methodSignature,
                sessionId,
                isBytecode
        )
    }
}
