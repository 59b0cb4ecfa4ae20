/*
 * Message supplier that builds the connection text with the stored port, for example "Connecting
 * on port 8849".
 */
package com.zendeno.integrations.ide

class PortConnectLog(private val port: Int) : () -> String {
    fun describe(): String {
        return "Connecting on port $port"
    }
    
    override fun invoke(): String {
        return describe()
    }
}
