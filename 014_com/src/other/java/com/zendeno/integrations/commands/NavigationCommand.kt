/*
 * Command asking for navigation to a code location given by package, class, method name, parameter
 * types and signature, plus lambda position data. The constructor turns null inputs into empty
 * values before the fields are set. toLegacyRequest then maps the fields onto a NavigationRequest.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.NavigationRequest

@Serialize
class NavigationCommand: Command {
    @Serialize val packageName: String
    @Serialize val className: String

    @Serialize val lambdaStart: Int

    /**
     * Unlike the other fields, this one gives an explicit fieldNumber of 2.
     */
    @Serialize(fieldNumber = 2) val lambdaContiguous: Boolean

    @Serialize val methodName: String?
    @Serialize val parameterTypes: Array<String>
    @Serialize val methodSignature: String
    @Serialize val isBytecode: Boolean

    /**
     * Null parameterTypes and methodSignature become an empty array and an empty string, so those
     * fields are never null; methodName stays nullable.
     */
    constructor(packageName: String, className: String, lambdaStart: Int, lambdaContiguous: Boolean, methodName: String?,
                parameterTypes: Array<String>?, methodSignature: String?, sessionId: String, isBytecode: Boolean
    ) : super(sessionId) {
        this.packageName = packageName
        this.className = className
        this.lambdaStart = lambdaStart
        this.lambdaContiguous = lambdaContiguous
        this.methodName = methodName
        this.parameterTypes = parameterTypes ?: emptyArray<String>()
        this.methodSignature = methodSignature ?: ""
        this.isBytecode = isBytecode
    }

    /**
     * With no arguments, lambdaStart is -1 and lambdaContiguous is true, and every string is
     * empty.
     */
    private constructor() : this("", "", -1, true, null, null, null, "", false)

    /**
     * lambdaStart and lambdaContiguous are not passed to the legacy request.
     */
    override fun toLegacyRequest(): NavigationRequest {
        return NavigationRequest(packageName, className, methodName, parameterTypes, methodSignature, sessionId, isBytecode)
    }
}
