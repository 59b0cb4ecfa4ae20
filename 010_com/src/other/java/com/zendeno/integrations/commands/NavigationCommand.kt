/*
 * Builds a serializable command, registered under the serial name "navigation", that carries a
 * code location: package, class, optional method name with parameter types and signature, a lambda
 * start and contiguity flag, and a bytecode flag. Callers must use the public constructor, since
 * the primary one is private.
 */
package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a decoded payload may omit any of them; lambdaStart then becomes
 * -1 and lambdaContiguous true.
 */
@Serializable
@SerialName("navigation")
class NavigationCommand private constructor(
    @field:Serialize val packageName: String = "", @field:Serialize val className: String = "",
    @field:Serialize val lambdaStart: Int = -1, @field:Serialize(2) val lambdaContiguous: Boolean = true,
    @field:Serialize val methodName: String? = null, @field:Serialize val parameterTypes: Array<String> = arrayOf(),
    @field:Serialize val methodSignature: String = "", @field:Serialize val isBytecode: Boolean = false,
) : Command() {

    /**
     * Forwards each field to the private constructor, then sets sessionId from Command, which the
     * primary constructor cannot take.
     */
    constructor(
        packageName: String, className: String,
        lambdaStart: Int, lambdaContiguous: Boolean,
        methodName: String?, parameterTypes: Array<String>,
        methodSignature: String, sessionId: String, isBytecode: Boolean,
    ) : this(
        packageName, className, lambdaStart, lambdaContiguous, methodName,
        parameterTypes, methodSignature, isBytecode,
    ) {
        this.sessionId = sessionId
    }
}
