/*
 * Singleton message supplier that returns the fixed startup text on every invocation.
 */
package com.zendeno.integrations.ide

object StartLog : () -> String {
    fun describe(): String {
        return "Starting ZendeNo"
    }
    
    override fun invoke(): String {
        return describe()
    }
}
