package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Command that navigates to a class or method.
 *
 * [methodName] is nullable, so navigation may target a class without a specific method.
 * [parameterTypes] and [methodSignature] further describe the target method.
 * The session id is inherited from [Command].
 */
@Serializable
@SerialName("navigation")
open class NavigationCommand private constructor(
    @field:Serialize val packageName: String = "",
    @field:Serialize val className: String = "",
    @field:Serialize val lambdaStart: Int = -1,
    @field:Serialize(2) val lambdaContiguous: Boolean = true,
    val lambdaCounterPerMethod: Boolean = false,
    @field:Serialize val methodName: String? = null,
    @field:Serialize val parameterTypes: Array<String> = arrayOf(),
    @field:Serialize val methodSignature:String = "",
    @field:Serialize val isBytecode: Boolean = false
) : Command() {
    /**
     * Public constructor for callers that carry a session id. The primary constructor stays
     * private, so the serializer builds instances through it with the listed defaults and never
     * sees sessionId as a parameter.
     */
    constructor(
        packageName: String,
        className: String,
        lambdaStart: Int,
        lambdaContiguous: Boolean,
        lambdaCounterPerMethod: Boolean,
        methodName: String?,
        parameterTypes: Array<String>,
        methodSignature: String,
        sessionId: String,
        isBytecode: Boolean
    ) : this(
        packageName,
        className,
        lambdaStart,
        lambdaContiguous,
        lambdaCounterPerMethod,
        methodName,
        parameterTypes,
        methodSignature,
        isBytecode
    ) {
        // Set after the delegated call because sessionId belongs to Command and is not a parameter
        // of the private constructor; without it the session from the caller would be dropped.
        this.sessionId = sessionId
    }
}
