/*
 * Constant debug text announcing the search for a free port.
 */
package com.zendeno.integrations.serialization

internal object FreePortSearchMessage : () -> String {
    override fun invoke(): String {
        return "Searching for free port"
    }
}
