/*
 * Singleton message supplier that returns the fixed free-port search text each time it is invoked.
 */
package com.zendeno.integrations.ide

object FreePortSearchLog : () -> String {

    fun describe(): String {
        return "Searching for free port"
    }
    
    override fun invoke(): String {
        return describe()
    }
}
