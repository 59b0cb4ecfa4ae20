package com.zendeno.integrations.serialization

/**
 * Lazily builds debug text listing the parameters in use.
 */
internal class UsingParametersMessage(private val parameters: List<String>) : () -> String {
    override fun invoke(): String {
        return "Using parameters " + parameters
    }
}
