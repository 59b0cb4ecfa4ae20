package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.NavigationRequest

/**
 * Command to navigate to a given method.
 *
 * @property packageName the package name.
 * @property className the class name.
 * @property lambdaStart the lambda start.
 * @property lambdaContiguous whether the lambda is contiguous.
 * @property methodName the method name; may be null.
 * @property parameterTypes the parameter types; empty if not given.
 * @property methodSignature the exact method signature; empty if not given.
 * @property isBytecode whether this is a bytecode subentry.
 */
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
) : Command(sessionId) {

    /**
     * Null becomes an empty array, so readers and the legacy request never see null.
     */
    @Serialize val parameterTypes = parameterTypes ?: arrayOf()
    /**
     * Null becomes an empty string, which means no exact signature was given.
     */
    @Serialize val methodSignature = methodSignature ?: ""

    /**
     * The lambda start of -1 is a placeholder for the no-argument constructor, which passes null
     * for the nullable arguments so the defaults above apply.
     */
    private constructor() : this("", "", -1, true, null, null, null, "", false)

    /**
     * lambdaStart and lambdaContiguous are not passed on, so the legacy request carries no lambda
     * information.
     */
    override fun toLegacyRequest() =
            NavigationRequest(packageName, className, methodName, parameterTypes, methodSignature,
                    sessionId, isBytecode)

}
