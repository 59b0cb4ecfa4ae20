/*
 * Singleton message supplier that returns the fixed socket-already-open text on every invocation.
 */
package com.zendeno.integrations.ide

object SocketOpenLog : () -> String {
    fun describe(): String {
        return "Socket already open"
    }
    override fun invoke(): String {
        return describe()
    }
}
