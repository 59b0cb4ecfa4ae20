package com.zendeno.integrations.serialization

/**
 * Constant debug text announcing that the program is starting.
 */
internal object StartingZendeNoMessage : () -> String {
    override fun invoke(): String {
        return "Starting ZendeNo"
    }
}
