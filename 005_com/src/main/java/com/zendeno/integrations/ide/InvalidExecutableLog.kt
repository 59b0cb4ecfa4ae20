/*
 * Singleton message supplier that returns the fixed invalid-executable text each time it is
 * invoked.
 */
package com.zendeno.integrations.ide

object InvalidExecutableLog : () -> String {
    fun describe(): String {
        return "ZendeNo executable not valid"
    }
    
    override fun invoke(): String {
        return describe()
    }
}
