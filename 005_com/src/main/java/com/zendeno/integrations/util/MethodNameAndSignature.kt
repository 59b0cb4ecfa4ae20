package com.zendeno.integrations.util

/**
 * A method given by its name and its JVM descriptor, for example "run" and "()V"; callers may pass
 * only the parameter part of the descriptor, which is then matched as a prefix.
 */
data class MethodNameAndSignature(
    val name: String,
    val descriptor: String,
)
