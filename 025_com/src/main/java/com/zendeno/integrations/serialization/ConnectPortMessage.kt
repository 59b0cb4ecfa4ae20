/*
 * Lazily builds debug text naming the port being connected to.
 */
package com.zendeno.integrations.serialization

internal class ConnectPortMessage(private val port: Int) : () -> String {
    override fun invoke(): String {
        return "Connecting on port ${port}"
    }
}
